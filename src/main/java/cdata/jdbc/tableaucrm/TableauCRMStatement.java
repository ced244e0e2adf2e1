/*
 * Provides a JDBC Statement bound to a BaseConnection, whose only addition is fixing the
 * generated-keys mode; execution comes from BaseStatement.
 */
package cdata.jdbc.tableaucrm;

import NorbeNia.BaseConnection;
import NorbeNia.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class TableauCRMStatement extends BaseStatement implements Statement {
    /**
     * Callers cannot request generated-key retrieval, since the mode passed up is always
     * Statement.NO_GENERATED_KEYS.
     */
    public TableauCRMStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The three JDBC result-set settings reach the superclass unchanged.
        super(connection, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

}
