package NorbeNia;

import java.util.List;

/**
 * One side of a comparison as ComparisonBinder binds it: a column, a value, NULL or a list of
 * values. A new operand is UNKNOWN.
 */
public class OperandInfo {
    ComparisonBinder.Kind kind = ComparisonBinder.Kind.UNKNOWN;
    ColumnMetadata column;
    String value;
    List<String> values;

    public ComparisonBinder.Kind getKind() {
        return kind;
    }

    public ColumnMetadata getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
