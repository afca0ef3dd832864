/*
 * Stand-in for the vendor's web servers (downloads.example, firmware.example, www.vendor.example),
 * hosts we lack: one small HTTPS file server on 127.0.0.1:443 over stubs/www. stubs/hosts maps those
 * names to 127.0.0.1 (-Djdk.net.hosts.file, set for the tests and the start command), so the app's
 * URLs stay as written. Its certificate, for those three names, is in stubs/tls.p12, which the
 * tests and the start command also trust (-Djavax.net.ssl.trustStore).
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer {
    /**
     * Serves this folder from now on, instead of stubs/www. Kept in a system property, since each
     * Robolectric sandbox has its own copy of this class and the server runs in the first one.
     */
    public static void serve(File folder) {
        System.setProperty("standin.www", folder.getPath());
    }

    private FileServer() {
    }

    /** Starts the server once per machine; a server already on the port is taken to be this one. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        } catch (BindException running) {
            return;
        }
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            File root = new File(System.getProperty("standin.www", "stubs/www"));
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
