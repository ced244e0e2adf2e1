package cdata.jdbc.tableaucrm;

import NorbeNia.pfc;
import NorbeNia.yfc;

import java.sql.SQLException;
import java.sql.Statement;

public class TableauCRMStatement extends yfc implements Statement {
    public TableauCRMStatement(pfc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The three JDBC result-set settings reach the superclass unchanged, after a fixed value
        // 2.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

}
