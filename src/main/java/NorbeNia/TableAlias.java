/*
 * A table name with an optional alias, as read from FROM or from a t.column qualifier. getAlias
 * falls back to the name.
 */
package NorbeNia;

public class TableAlias {
    private final String name;
    private final String alias;

    public TableAlias(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /**
     * The alias, or the table's name when none is given.
     */
    public String getAlias() {
        return alias != null ? alias : name;
    }
}
