/*
 * The unchangeable kind and value held by each Literal. The parser always stores either a String
 * or null as the value.
 */
package NorbeNia;

/**
 * A literal's kind and value: a string without its quotes, a number's text, null, or an
 * arithmetic operator.
 */
public class Token {
    private final LiteralType type;
    private final Object value;

    public Token(LiteralType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public LiteralType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
