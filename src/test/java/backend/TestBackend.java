package backend;

import java.net.BindException;

/**
 * Starts the back-end stand-in on the app's port (18089) for a test class. Test runs of other
 * worktrees may hold the port for a while, so it waits up to 2 minutes for it to be free.
 * Stop the server in @AfterClass.
 */
public final class TestBackend {

    private static final long WAIT_MS = 120000;

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            try {
                return BackendServer.start(BackendServer.APP_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
