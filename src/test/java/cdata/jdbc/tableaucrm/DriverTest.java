/*
 * Tests that connect through DriverManager with the jdbc:tableaucrm: prefix. They cover a script
 * table's columns, building the sign-in URL, missing procedure inputs and syntax error messages.
 * expectFailure runs one statement and returns the SQLException message, failing the test when
 * nothing is thrown. Other test classes reuse it.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.junit.Test;

public class DriverTest {
    /**
     * The properties follow the prefix as Name=Value pairs separated by semicolons, so an empty
     * string connects with defaults.
     */
    private static Connection connect(String properties) throws SQLException {
        return DriverManager.getConnection("jdbc:tableaucrm:" + properties);
    }

    static String expectFailure(Connection connection, String sql) {
        // execute rather than executeQuery, so any kind of statement can be checked.
        try {
            connection.createStatement().execute(sql);
        } catch (SQLException ex) {
            return ex.getMessage();
        }
        fail("no failure: " + sql);
        // fail always throws, so this return only completes the method.
        return null;
    }

    @Test
    public void scriptTableGivesItsDeclaredColumns() throws Exception {
        // sys_extensioncolumns has one declared column and no rows, and it answers even with no
        // connection properties.
        ResultSet rs = connect("").createStatement().executeQuery("SELECT * FROM sys_extensioncolumns");
        assertEquals(1, rs.getMetaData().getColumnCount());
        assertEquals("NextPageToken", rs.getMetaData().getColumnLabel(1));
        assertFalse(rs.next());
    }

    @Test
    public void authorizationUrl() throws Exception {
        String exec = "EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:8019/cb?a=1', State = 'x y'";
        ResultSet rs = connect("OAuthClientId=client;LoginURL=https://login.example.com/").createStatement().executeQuery(exec);
        assertTrue(rs.next());
        // The URL is built on LoginURL with every parameter form-encoded. The callback's special
        // characters are escaped, the space in State becomes +, and the scope list is fixed.
        assertEquals("https://login.example.com/services/oauth2/authorize?response_type=code&client_id=client"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A8019%2Fcb%3Fa%3D1&scope=api+wave_api+refresh_token+offline_access"
                + "&state=x+y", rs.getString("URL"));
        // Outside PKCE mode no verifier is returned.
        assertEquals(null, rs.getString("PKCEVerifier"));

        // With AuthScheme=OAuthPKCE and no LoginURL, the sign-in host is the default one checked
        // below, and CallbackURL is taken from the connection properties.
        rs = connect("OAuthClientId=client;AuthScheme=OAuthPKCE;CallbackURL=http://localhost:8019/cb").createStatement()
                .executeQuery("EXEC GetOAuthAuthorizationURL");
        assertTrue(rs.next());
        String verifier = rs.getString("PKCEVerifier");
        // Recomputes the challenge from whatever verifier was returned: the unpadded base64url of
        // its SHA-256. The check therefore does not depend on the verifier's value.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // Decoding first lets the checks compare the redirect address without escapes.
        String url = URLDecoder.decode(rs.getString("URL"), StandardCharsets.UTF_8);
        assertTrue(url, url.startsWith("https://login.salesforce.com/services/oauth2/authorize?"));
        assertTrue(url, url.contains("&redirect_uri=http://localhost:8019/cb&"));
        assertTrue(url, url.endsWith("&code_challenge=" + challenge + "&code_challenge_method=S256"));
    }

    @Test
    public void missingRequiredInputFails() throws Exception {
        // GetJobStatus with no JobId fails, and the message names the missing input.
        String message = expectFailure(connect(""), "EXEC GetJobStatus");
        assertTrue(message, message.contains("JobId"));
    }

    @Test
    public void badSqlSaysWhatWasFoundWhere() throws Exception {
        // A comma followed by a keyword cannot start a select item. FROM starts at offset 15,
        // reported as 16.
        assertEquals("Syntax error: expected a name but found \"FROM\" at position 16.",
                expectFailure(connect(""), "SELECT Region, FROM Sales"));
        // The IN list is never closed, so the end of input is found where ) is expected.
        String message = expectFailure(connect(""), "SELECT a FROM t WHERE a IN (1, 2");
        assertTrue(message, message.contains("expected )"));
    }
}
