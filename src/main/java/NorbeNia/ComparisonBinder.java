package NorbeNia;

import java.util.ArrayList;

public class ComparisonBinder {
    public enum Kind {
        UNKNOWN, COLUMN, VALUE, NULL, LIST
    }

    /**
     * A name the dataset does not hold fails here.
     */
    public static void bindColumn(ColumnReference reference, OperandInfo operand, Dataset dataset, String logical)
            throws MetadataException {
        operand.column = dataset.getColumn(reference.getName());
        operand.kind = Kind.COLUMN;
    }

    public static void bindLiteral(Literal literal, OperandInfo operand) {
        operand.value = (String) literal.getToken().getValue();
        operand.kind = literal.getToken().getType() == LiteralType.NULL ? Kind.NULL : Kind.VALUE;
    }

    public static void bindValueLiteral(ValueLiteral list, OperandInfo operand) {
        operand.values = new ArrayList<String>();
        for (Expression value : list.getValues()) {
            operand.values.add((String) value.getToken().getValue());
        }
        operand.kind = Kind.LIST;
    }

    /**
     * Where the column is not a plain left operand, only a comparison with a single value can be
     * rendered.
     */
    public static void bindOperator(ComparisonOperator operator) throws MetadataException {
        if (operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN
                || operator == ComparisonOperator.LIKE) {
            throw Errors.create("500", "Comparison type not supported.");
        }
    }
}
