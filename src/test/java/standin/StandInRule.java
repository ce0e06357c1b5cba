package standin;

import java.nio.file.Paths;
import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in servers (operator API on 127.0.0.1:443 and the data quality test server)
 * inside the test JVM for one test class; use as @ClassRule. The key store is the one the build
 * makes (system properties standin.keystore / standin.password, set by the pom).
 */
public final class StandInRule extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(Paths.get(System.getProperty("standin.keystore")),
                System.getProperty("standin.password").toCharArray(), 443);
    }

    @Override
    protected void after() {
        if (server != null) server.close();
        server = null;
    }

    public StandInServer server() {
        return server;
    }
}
