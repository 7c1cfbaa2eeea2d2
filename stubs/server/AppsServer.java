/*
 * Stand-in for the apps server (apps.example, apps-test.example), not the library's code: a JDK-only
 * HTTP server over a folder. POST /index/apps answers {"data": the folder's catalogue.json},
 * POST /index/statistics records each posted entry, and any other path serves that file of the
 * folder. The library's host names reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
 * so it routes on the path alone. Run: java stubs/server/AppsServer.java PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsServer {
    /** the statistics received, as key=value */
    public final List<String> statistics = new CopyOnWriteArrayList<>();
    private final File mFolder;
    private final HttpServer mServer;

    public AppsServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/index/apps")) {
            File catalogue = new File(mFolder, "catalogue.json");
            if (catalogue.isFile()) {
                body = ("{\"data\": " + Files.readString(catalogue.toPath()) + "}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/index/statistics")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String entry : form.split("&")) {
                String decoded = URLDecoder.decode(entry, StandardCharsets.UTF_8);
                statistics.add(decoded);
                System.out.println("statistics: " + decoded);
            }
            body = new byte[0];
        } else if (new File(mFolder, path).isFile()) {
            body = Files.readAllBytes(new File(mFolder, path).toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AppsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("apps server on port " + args[0] + ", serving " + args[1]);
    }
}
