package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update server the app downloads its lists from (update.example). It serves,
 * on 127.0.0.1, the files of the folder it is given under /PowerSaver/: `<name>_version.xml`
 * (a bare integer) and `<name>.xml`; any other path answers 404. Point the app at it with the
 * system property debug.powersaver.cdn_url = url().
 */
public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/PowerSaver/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/PowerSaver/".length()));
            byte[] body = file.isFile() && file.getParentFile().equals(folder) ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The base URL the lists are served under. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/PowerSaver/";
    }

    public void stop() {
        server.stop(0);
    }
}
