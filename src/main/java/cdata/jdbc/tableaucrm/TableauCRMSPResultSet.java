package cdata.jdbc.tableaucrm;

import NorbeNia.dib;
import NorbeNia.pfc;
import NorbeNia.xfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TableauCRMSPResultSet extends xfc implements ResultSet {
    /**
     * Package-private constructor, so only classes in this package can create these result sets.
     */
    TableauCRMSPResultSet(dib result, pfc connection) throws SQLException {
        super(result, connection);
    }
}
