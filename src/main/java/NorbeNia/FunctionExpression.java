package NorbeNia;

/**
 * A select item, or an operand that can be one: it keeps its own SQL text and the alias given to
 * it.
 */
public abstract class FunctionExpression extends Expression {
    private final String name;
    private final String text;
    String alias;

    protected FunctionExpression(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return alias != null ? alias : text;
    }

    /**
     * The same kind of operand under the same name, whatever its alias or spelling.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Strings.isEqual(name, ((FunctionExpression) other).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }
}
