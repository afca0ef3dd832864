/*
 * Stand-in for the vendor's web servers (downloads.example, firmware.example, www.vendor.example),
 * hosts we lack: one small HTTP file server on 127.0.0.1:80 over stubs/www. stubs/hosts maps those
 * names to 127.0.0.1 (-Djdk.net.hosts.file, set for the tests and the start command), so the app's
 * URLs stay as written.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer {
    /** The folder served; a test may point it elsewhere. */
    public static volatile File root = new File("stubs/www");

    private FileServer() {
    }

    /** Starts the server once per machine; a server already on the port is taken to be this one. */
    public static synchronized void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        } catch (BindException running) {
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
