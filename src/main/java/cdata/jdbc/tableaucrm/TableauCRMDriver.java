/*
 * JDBC entry point. Loading the class registers one instance with DriverManager. connect returns
 * null for a URL it does not accept, so DriverManager can try other drivers. Otherwise it opens a
 * TableauCRMConnection, passing an empty Properties when none is given. The remaining Driver
 * methods report fixed answers.
 */
package cdata.jdbc.tableaucrm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver for URLs jdbc:tableaucrm:Name=Value;... It registers itself when loaded.
 */
public class TableauCRMDriver implements Driver {
    private static final String PREFIX = "jdbc:tableaucrm:";

    static {
        try {
            DriverManager.registerDriver(new TableauCRMDriver());
        } catch (SQLException ex) {
            // A failed registration makes class loading fail rather than leaving the driver
            // unregistered.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? new TableauCRMConnection(url, info == null ? new Properties() : info) : null;
    }

    public boolean acceptsURL(String url) {
        // The prefix matches in any letter case, and the rest of the URL is left to the
        // connection.
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException("getParentLogger"); }
}
