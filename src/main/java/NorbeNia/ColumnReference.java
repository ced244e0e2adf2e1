package NorbeNia;

public class ColumnReference extends FunctionExpression {
    private final TableAlias tableAlias;

    public ColumnReference(String name, TableAlias tableAlias, String text) {
        super(name, text);
        this.tableAlias = tableAlias;
    }

    /**
     * The table the column was qualified with, or null.
     */
    public TableAlias getTableAlias() {
        return tableAlias;
    }
}
