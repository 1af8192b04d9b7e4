package stubs;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * For a test class: the stubs server on a free port of 127.0.0.1, with the dalred.stubs setting
 * pointing the app at it while the class runs.
 */
public abstract class StubsRig {
    protected static HttpServer server;
    protected static String base;

    @BeforeClass
    public static void startStubs() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("dalred.stubs", base);
    }

    @AfterClass
    public static void stopStubs() {
        server.stop(0);
        System.clearProperty("dalred.stubs");
    }
}
