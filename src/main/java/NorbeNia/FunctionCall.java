package NorbeNia;

public class FunctionCall extends FunctionExpression {
    private final ExpressionList arguments;

    public FunctionCall(String name, ExpressionList arguments, String text) {
        super(name, text);
        this.arguments = arguments;
    }

    public String getFunctionType() {
        return getName().toLowerCase();
    }

    public ExpressionList getArguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && arguments.equals(((FunctionCall) other).arguments);
    }
}
