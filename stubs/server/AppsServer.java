/*
 * Stand-in for the apps server (apps.example, apps-test.example), not the library's code: a JDK-only
 * HTTPS server over a folder. POST /index/apps answers {"data": the folder's catalogue.json},
 * POST /index/statistics records each posted entry, and any other path serves that file of the
 * folder. PORT takes the CONNECT of -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and tunnels
 * it to the server, so the library's host names reach it and it routes on the path alone. Its
 * certificate, for both host names, is in apps.p12 beside it (password appsserver), which the client
 * trusts through javax.net.ssl.trustStore. Run from the project's root:
 * java stubs/server/AppsServer.java PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppsServer {
    /** the statistics received, as key=value */
    public final List<String> statistics = new CopyOnWriteArrayList<>();
    private final File mFolder;
    private final HttpsServer mServer;
    private final ServerSocket mProxy;

    public AppsServer(int port, File folder) throws Exception {
        mFolder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/apps.p12")) {
            keys.load(in, "appsserver".toCharArray());
        }
        KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManager.init(keys, "appsserver".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManager.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int getPort() {
        return mProxy.getLocalPort();
    }

    public void stop() throws IOException {
        mProxy.close();
        mServer.stop(0);
    }

    private void accept() {
        try {
            while (true) {
                Socket client = mProxy.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    /** answers the CONNECT, whatever host it names, and joins the client to the server */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
                head.append((char) c);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException closed) {
                }
            });
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
        }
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

    public static void main(String[] args) throws Exception {
        new AppsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("apps server on port " + args[0] + ", serving " + args[1]);
    }
}
