/*
 * Collects a result column by column and row by row, with names and types kept in step because
 * addColumn always adds to both.
 */
package NorbeNia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One materialised result: ordered columns and rows. A row is an item, a map whose names ignore
 * case, so rows are filled and read by column name; scripts pass the same items between
 * operations.
 */
public class ResultTable {
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    public static Map<String, Object> item() {
        // Keys compare without case, so get("ID") finds a value put as "id", and a later put under
        // another case replaces it instead of adding a key.
        return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    }

    public void addColumn(String name, int sqlType) {
        names.add(name);
        types.add(sqlType);
    }

    /**
     * Rows are not checked against the columns; a row may hold more or fewer names.
     */
    public void addRow(Map<String, Object> item) {
        rows.add(item);
    }

    public List<String> getNames() {
        return names;
    }

    public List<Integer> getTypes() {
        return types;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
