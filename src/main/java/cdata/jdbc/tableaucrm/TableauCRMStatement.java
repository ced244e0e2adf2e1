package cdata.jdbc.tableaucrm;

import NorbeNia.BaseConnection;
import NorbeNia.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class TableauCRMStatement extends BaseStatement implements Statement {
    public TableauCRMStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The three JDBC result-set settings reach the superclass unchanged, after a fixed value
        // 2.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

}
