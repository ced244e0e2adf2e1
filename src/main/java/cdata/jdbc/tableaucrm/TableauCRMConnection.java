/*
 * Connection that gives the shared base connection this driver's own classes. createStatement
 * makes a TableauCRMStatement and passes the result set type, concurrency and holdability through
 * unchanged. createSPResultSet wraps a ResultTable in a TableauCRMSPResultSet.
 */
package cdata.jdbc.tableaucrm;

import NorbeNia.BaseConnection;
import NorbeNia.ResultTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class TableauCRMConnection extends BaseConnection {
    public TableauCRMConnection(String url, Properties info) throws SQLException {
        super(url, info);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new TableauCRMStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ResultSet createSPResultSet(ResultTable result) throws SQLException {
        return new TableauCRMSPResultSet(result, this);
    }
}
