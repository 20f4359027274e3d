package example.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update server, which is not part of this project: an HTTPS server on
 * 127.0.0.1 that answers GET /app-api/client/app_version with the version record it is given
 * (versionCode, version, note, apkUrl, force) and serves the APK file it is given, with its
 * Content-Length. apkUrl names the APK on the host that the request asked for.
 */
public class UpdateServer implements AutoCloseable {
    public static final String VERSION_PATH = "/app-api/client/app_version";

    private final HttpsServer server;
    private volatile String record;
    private volatile File apk;
    /** The status the version record is answered with; a test sets another to stand for a failing server. */
    public volatile int status = 200;

    /** Starts serving on 127.0.0.1:port with the key in a PKCS12 keyStore. */
    public UpdateServer(int port, File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Publishes a version: the record that the version path answers and the APK it points at. */
    public void publish(int versionCode, String version, String note, boolean force, File apkFile) {
        apk = apkFile;
        record = "{\"versionCode\":" + versionCode + ",\"version\":\"" + escape(version)
                + "\",\"note\":\"" + escape(note) + "\",\"force\":" + force + ",\"apkUrl\":\"";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = apk;
        byte[] body;
        int code;
        if (VERSION_PATH.equals(path) && record != null) {
            code = status;
            String apkUrl = "https://" + ex.getRequestHeaders().getFirst("Host") + "/" + file.getName();
            body = (record + apkUrl + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (file != null && path.equals("/" + file.getName())) {
            code = 200;
            body = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            code = 404;
            body = new byte[0];
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
