/*
 * Checks two ApiClient rules against the stubs server. The first is how stubbed() rewrites outside
 * URLs to go through the stubs. The second is how fetchJson turns a failed request into a
 * LoadException carrying a reason, a user message and the HTTP status, with 0 when no connection
 * was made.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's error mapping and the stubs setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends StubsTestBase {

    @Test
    public void stubbedPointsOutsideHostsAtTheStubs() {
        assertEquals(base + "/service.example/v1/login?x=1", ApiClient.stubbed("https://service.example/v1/login?x=1"));
        assertEquals(base + "/panel.example:8080/player_api.php", ApiClient.stubbed("http://panel.example:8080/player_api.php"));
        assertEquals("http://127.0.0.1:9/a", ApiClient.stubbed("http://127.0.0.1:9/a"));
        assertEquals("rtmp://host/a", ApiClient.stubbed("rtmp://host/a"));
    }

    @Test
    public void errorsComeFromTheJsonBodyOrTheStatus() {
        // A 404 maps to NOT_FOUND with its own message and keeps 404 as the code.
        assertError("https://service.example/nada", "NOT_FOUND", "Conteúdo ou endereço não encontrado.", 404);
        // A panel answering 401 with a JSON body that has no error code keeps HTTP_401.
        assertError(base + "/player_api.php?username=x&password=y&action=get_live_streams", "HTTP_401", "Não foi possível carregar. Tente novamente.", 401);
        assertError("http://127.0.0.1:9/player_api.php", "NETWORK", "Falha de conexão. Verifique sua internet.", 0);
    }

    /**
     * Fails the test if the fetch succeeds. Otherwise the reason, the message and the code must
     * all match.
     */
    void assertError(String url, String reason, String message, int code) {
        try {
            repository.client.fetchJson(url, 5000);
            fail();
        } catch (LoadException error) {
            assertEquals(reason, error.reason);
            assertEquals(message, error.getMessage());
            assertEquals(code, error.code);
        }
    }
}
