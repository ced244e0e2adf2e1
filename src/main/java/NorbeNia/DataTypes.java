package NorbeNia;

import java.sql.Types;

public class DataTypes {
    /**
     * The metadata type name of a java.sql.Types code, as the dataset's columns carry it.
     */
    public static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
                return "string";
            case Types.DOUBLE:
                return "double";
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "";
        }
    }
}
