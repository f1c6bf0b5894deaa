/*
 * STAND-IN for the back end ("LeapCentral") that the client library talks to, which cannot be had
 * here. A small HTTP server on the loopback interface that answers JSON-RPC 1.1 as the library's
 * JSONRPCClientImpl sends it (see PROTOCOL.md). It keeps its data in memory, seeded from the files
 * under stubs/backend/data (or the folder named by the system property "backend.data"), and
 * computes every answer from the request and that data.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args="18089 600"
 * (port, then optional seconds to live).
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Port of the app's settings (URL_CENTRAL). */
    public static final int APP_PORT = 18089;
    /** Path of the JSON-RPC endpoint. */
    public static final String RPC_PATH = "/leapcentral";

    private final File dataDir;
    private final Members members;
    private final Dispatcher dispatcher;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        members = Members.load(new File(dataDir, "members.json"));
        dispatcher = new Dispatcher(members);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The areas of the back end, one line each.
        Area[] areas = {
            new LoginArea(), new RegistrationArea(), new PushArea(), new SubscriberArea(),
            new AccountArea(), new GlobalAddressingArea(), new UtilityArea(),
            new FeedArea(),
            new MessagingArea(),
            new ShellArea(),
            new SalesArea(),
            new ShakleeArea(),
            new NetworkBuilderArea(),
        };
        for (Area area : areas) {
            area.register(this);
        }
        http.createContext(RPC_PATH, dispatcher);
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Starts a server on the port with the data of {@link #dataDir()}.
     */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, dataDir());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** stubs/backend/data of the project (the working folder), or the property "backend.data". */
    public static File dataDir() {
        return new File(System.getProperty("backend.data", "stubs/backend/data"));
    }

    /** The folder this server read its data from; areas read their own files there. */
    public File getDataDir() {
        return dataDir;
    }

    /** Subscribers, accounts, devices and sessions: the data every area shares. */
    public Members members() {
        return members;
    }

    /** Where areas register their JSON-RPC methods. */
    public Dispatcher dispatcher() {
        return dispatcher;
    }

    /** For areas that serve plain HTTP paths (e.g. files) besides JSON-RPC. */
    public HttpServer http() {
        return http;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : APP_PORT;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 0;
        BackendServer server = start(port);
        System.out.println("Back-end stand-in on http://127.0.0.1:" + port + RPC_PATH
                + " with data from " + server.getDataDir().getAbsolutePath());
        if (seconds > 0) {
            Thread.sleep(seconds * 1000);
            server.stop();
        } else {
            Thread.currentThread().join();
        }
    }
}
