package NorbeNia;

import java.util.Hashtable;

public class ColumnMetadata {
    private final String name;
    private final int sqlType;
    private final String description;
    final Hashtable<String, String> properties = new Hashtable<String, String>();

    public ColumnMetadata(String name, int sqlType, String description) {
        this.name = name;
        this.sqlType = sqlType;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null when the column does not carry the property.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }
}
