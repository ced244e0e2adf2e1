/*
 * Carries the literal list of an IN or NOT IN test as the right side of a Comparison.
 */
package NorbeNia;

/**
 * The list of literals after IN or NOT IN.
 */
public class ValueLiteral extends Expression {
    private final ExpressionList values;

    public ValueLiteral(ExpressionList values) {
        this.values = values;
    }

    public ExpressionList getValues() {
        return values;
    }
}
