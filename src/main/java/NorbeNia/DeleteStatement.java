package NorbeNia;

public class DeleteStatement extends Statement {
    Expression where;

    public DeleteStatement(String table) {
        super(table);
    }

    public Expression getWhere() {
        return where;
    }
}
