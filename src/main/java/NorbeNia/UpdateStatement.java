/*
 * A parsed UPDATE: the SET pairs in the order written, and the WHERE condition, which the parser
 * leaves null when there is no WHERE.
 */
package NorbeNia;

import java.util.LinkedHashMap;

public class UpdateStatement extends Statement {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
    Expression where;

    public UpdateStatement(String table) {
        super(table);
    }

    public LinkedHashMap<String, String> getValues() {
        return values;
    }

    public Expression getWhere() {
        return where;
    }
}
