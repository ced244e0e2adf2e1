package NorbeNia;

import java.util.ArrayList;
import java.util.List;

public class InsertStatement extends Statement {
    private final List<String> columns = new ArrayList<String>();
    private final List<List<String>> rows = new ArrayList<List<String>>();

    public InsertStatement(String table) {
        super(table);
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * One list of values a row, in the order of the columns; a NULL is null.
     */
    public List<List<String>> getRows() {
        return rows;
    }
}
