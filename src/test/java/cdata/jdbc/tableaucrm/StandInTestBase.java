/*
 * Shared base for the driver tests: one StandIn server per test class, connection helpers, and a
 * row formatter that turns results into strings for assertions.
 */
package cdata.jdbc.tableaucrm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandIn;

/**
 * Starts the stand-in service with stubs/Sales.csv for the tests of one class.
 */
public abstract class StandInTestBase {
    /**
     * Static, so that start and stop share it. All tests of a class see one server and any
     * datasets they upload.
     */
    protected static StandIn service;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports. "test-token" must
        // match the token that connect() sends.
        service = new StandIn(0, "test-token", "stubs/Sales.csv");
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    protected static Connection connect(String properties) throws SQLException {
        // The properties are appended after InstanceURL and must be separated by ";" themselves.
        return DriverManager.getConnection("jdbc:tableaucrm:InstanceURL=" + service.url() + ";" + properties);
    }

    protected static Connection connect() throws SQLException {
        return connect("OAuthAccessToken=test-token");
    }

    /**
     * Every row, its values joined with "|".
     */
    protected static List<String> rows(Connection connection, String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // getString gives null for a missing value, and StringBuilder appends that as
                // "null".
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
