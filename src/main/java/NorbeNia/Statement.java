/*
 * Base of the parsed statements. Each subclass passes its target name up once, and the name cannot
 * change afterwards.
 */
package NorbeNia;

/**
 * A parsed SQL statement.
 */
public abstract class Statement {
    private final String tableName;

    protected Statement(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The table the statement reads or changes, or the procedure that EXEC runs.
     */
    public String getTableName() {
        return tableName;
    }
}
