package NorbeNia;

public class Comparison extends Condition {
    private final ComparisonOperator operator;
    private final Expression left;
    private final Expression right;

    public Comparison(ComparisonOperator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }
}
