package NorbeNia;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * The JDBC result set of a ResultTable: SimpleResultSet does the rest of ResultSet and its metadata.
 */
public class BaseResultSet extends SimpleResultSet {
    public BaseResultSet(ResultTable result, BaseConnection connection) throws SQLException {
        for (int i = 0; i < result.getNames().size(); i++) {
            addColumn(result.getNames().get(i), result.getTypes().get(i), 0, 0);
        }
        for (Map<String, Object> row : result.getRows()) {
            Object[] values = new Object[result.getNames().size()];
            for (int i = 0; i < values.length; i++) {
                Object value = row.get(result.getNames().get(i));
                int type = result.getTypes().get(i);
                // items carry text from scripts and JSON numbers from the service
                if (type == Types.BOOLEAN && value instanceof String) {
                    value = Boolean.valueOf((String) value);
                } else if (type == Types.DOUBLE && value instanceof Number) {
                    value = ((Number) value).doubleValue();
                }
                values[i] = value;
            }
            addRow(values);
        }
    }
}
