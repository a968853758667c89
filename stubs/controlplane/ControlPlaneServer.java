/*
 * Stand-in for the control plane at https://vpn.example/ (a server that commands other machines,
 * not rebuilt here). It answers on this machine with what the tester puts in its folder and keeps
 * what is posted to it.
 *
 *   java stubs/controlplane/ControlPlaneServer.java FOLDER BIND_IP KEYSTORE.p12 PASSWORD
 *
 * GET /a/b    answers the bytes of FOLDER/a/b, or 404 when there is none.
 * POST /a/b   keeps the body as FOLDER/posted/a_b/N.json and answers FOLDER/a/b, or {"ok":true}.
 * FOLDER/a/b.status, when present, holds the HTTP status that /a/b answers with instead of 200.
 * Name resolution (stubs/hosts) and a trust store (stubs/make-tls.sh) point the app here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControlPlaneServer {
    private static final AtomicLong SEQ = new AtomicLong();

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[1], 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(root, exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("control-plane stand-in on " + args[1] + ":443 serving " + root);
    }

    private static void answer(Path root, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Path file = root.resolve(path).normalize();
        if (!file.startsWith(root) || path.startsWith("posted")) {
            send(exchange, 403, new byte[0]);
            return;
        }
        byte[] request = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            Path kept = root.resolve("posted").resolve(path.replace('/', '_'));
            Files.createDirectories(kept);
            Files.write(kept.resolve(SEQ.incrementAndGet() + ".json"), request);
        }
        Path statusFile = Path.of(file + ".status");
        int status = Files.isRegularFile(statusFile)
                ? Integer.parseInt(Files.readString(statusFile).trim()) : 200;
        if (Files.isRegularFile(file)) {
            send(exchange, status, Files.readAllBytes(file));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            send(exchange, status, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath()
                .endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
