/*
 * Wraps a ResultTable and its BaseConnection as a JDBC ResultSet, with every behavior inherited
 * from BaseResultSet.
 */
package cdata.jdbc.tableaucrm;

import NorbeNia.BaseConnection;
import NorbeNia.BaseResultSet;
import NorbeNia.ResultTable;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TableauCRMSPResultSet extends BaseResultSet implements ResultSet {
    /**
     * Package-private, so only code in this package can create one.
     */
    TableauCRMSPResultSet(ResultTable result, BaseConnection connection) throws SQLException {
        super(result, connection);
    }
}
