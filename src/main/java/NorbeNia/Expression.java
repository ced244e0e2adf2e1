package NorbeNia;

public abstract class Expression {
    /**
     * Only literals carry a token.
     */
    public Token getToken() {
        return null;
    }
}
