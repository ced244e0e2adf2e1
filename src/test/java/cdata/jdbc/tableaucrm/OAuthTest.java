/*
 * Runs the OAuth flows end to end against the service from StandInTestBase: the web flow with and
 * without PKCE, the app flow where the driver receives the redirect, and refresh. app builds a
 * connection whose CallbackURL uses a port that was free a moment before and whose LoginURL is the
 * service. signIn plays the browser using java.net.http. A flow passes when the token it returns
 * can list the Sales table on a fresh connection.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class OAuthTest extends StandInTestBase {
    private static Connection app(String properties) throws Exception {
        int port;
        // Binding port 0 asks the system for a free port. The socket closes at once so the driver
        // can listen there in APP mode.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        return connect("OAuthClientId=app;OAuthClientSecret=secret;CallbackURL=http://localhost:" + port + "/cb;LoginURL="
                + service.url() + ";" + properties);
    }

    /**
     * Signs in as a browser would: opens the authorization URL and gives back the redirect's address.
     */
    private static String signIn(String url, HttpClient.Redirect redirect) throws Exception {
        HttpClient browser = HttpClient.newBuilder().followRedirects(redirect).build();
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        // With redirects off, the Location header holds the callback address with code and state.
        // With redirects followed there is no Location header, so the last request's address is
        // returned instead.
        return response.headers().firstValue("Location").orElse(response.uri().toString());
    }

    private static ResultSet exec(Connection connection, String sql) throws Exception {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs;
    }

    private static ResultSet webSignIn(Connection c) throws Exception {
        // The State value comes back at the end of the redirect, which the next line checks.
        ResultSet url = exec(c, "EXEC GetOAuthAuthorizationURL State = 's1'");
        String redirect = signIn(url.getString("URL"), HttpClient.Redirect.NEVER);
        assertTrue(redirect, redirect.endsWith("&state=s1"));
        // Keeps the value after the last code= up to the next & or the end.
        String code = redirect.replaceAll(".*code=([^&]*).*", "$1");
        // The verifier is passed on only when GetOAuthAuthorizationURL returned one, that is, in
        // PKCE mode.
        String verifier = url.getString("PKCEVerifier") == null ? "" : ", PKCEVerifier = '" + url.getString("PKCEVerifier") + "'";
        // In WEB mode the test hands the code over as Verifier for exchange.
        return exec(c, "EXEC GetOAuthAccessToken AuthMode = 'WEB', Verifier = '" + code + "'" + verifier);
    }

    private static void assertTokenWorks(String token) throws Exception {
        // A fresh connection holding only this token must list exactly the one table.
        assertEquals(List.of("Sales"), rows(connect("OAuthAccessToken=" + token), "SELECT TableName FROM sys_tables"));
    }

    @Test
    public void webSignInGivesAWorkingToken() throws Exception {
        ResultSet token = webSignIn(app(""));
        assertEquals(service.url(), token.getString("InstanceUrl"));
        assertTokenWorks(token.getString("OAuthAccessToken"));
        // A code the service never issued is refused with the service's message.
        assertEquals("invalid authorization code",
                DriverTest.expectFailure(app(""), "EXEC GetOAuthAccessToken AuthMode = 'WEB', Verifier = 'wrong'"));
    }

    @Test
    public void pkceSignIn() throws Exception {
        assertTokenWorks(webSignIn(app("AuthScheme=OAuthPKCE")).getString("OAuthAccessToken"));
    }

    @Test
    public void appModeReceivesTheCode() throws Exception {
        Connection c = app("");
        String url = exec(c, "EXEC GetOAuthAuthorizationURL").getString("URL");
        CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> {
            // the URL is opened while the driver waits for the redirect
            for (int attempt = 0; ; attempt++) {
                try {
                    // Retries every 200 ms for about ten seconds, because the driver listens only
                    // once the EXEC below has started waiting.
                    Thread.sleep(200);
                    return signIn(url, HttpClient.Redirect.NORMAL);
                } catch (Exception ex) {
                    if (attempt > 50) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        });
        // APP mode blocks until the redirect reaches CallbackURL, then exchanges the code itself.
        assertTokenWorks(exec(c, "EXEC GetOAuthAccessToken AuthMode = 'APP'").getString("OAuthAccessToken"));
        // The browser side ended at the callback carrying a code.
        assertTrue(browser.get().contains("/cb?code="));
    }

    @Test
    public void refreshGivesAWorkingToken() throws Exception {
        String refresh = webSignIn(app("")).getString("OAuthRefreshToken");
        // A second connection needs no sign-in: the refresh token alone yields a new access token,
        // and the instance address comes back under SalesforceInstanceUrl.
        ResultSet token = exec(app(""), "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + refresh + "'");
        assertEquals(service.url(), token.getString("SalesforceInstanceUrl"));
        assertTokenWorks(token.getString("OAuthAccessToken"));
    }
}
