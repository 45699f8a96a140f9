import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Test helper: the job tests run against the stand-in server, each on a phone with empty record
 * stores.
 */
abstract class StandInJobs {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes a free port; port() reads the one bound.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.http.stop(0);
    }

    @Before
    public void freshPhone() {
        // Record stores are emptied before each test.
        Phone.reset();
    }

    static int port() {
        return server.http.getAddress().getPort();
    }
}
