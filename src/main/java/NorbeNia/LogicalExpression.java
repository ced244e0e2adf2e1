package NorbeNia;

public class LogicalExpression extends Condition {
    private final LogicalOperator operator;
    private final Expression left;
    private final Expression right;

    public LogicalExpression(LogicalOperator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }
}
