package NorbeNia;

public class Literal extends Expression {
    private final Token token;
    private final String text;

    public Literal(Token token, String text) {
        this.token = token;
        this.text = text;
    }

    @Override
    public Token getToken() {
        return token;
    }

    /**
     * The literal as it stands in the SQL, quotes included.
     */
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Literal && text.equals(((Literal) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
