/*
 * Pairs one ORDER BY expression with its sort direction; both are fixed at construction and only
 * read back.
 */
package NorbeNia;

public class OrderItem {
    private final Expression expression;
    private final SortDirection direction;

    public OrderItem(Expression expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public Expression getExpression() {
        return expression;
    }

    public SortDirection getDirection() {
        return direction;
    }
}
