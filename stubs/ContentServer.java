// Stand-in for the content server (https://content.example/rathe-dict/), for tests and local runs only.
// It serves the files of one folder over HTTPS on 127.0.0.1, honours "Range: bytes=N-[M]" with 206
// and Content-Range, and answers 404 for anything the folder does not hold; it computes nothing.
// Run: java stubs/ContentServer.java FOLDER KEYSTORE.p12 [BYTES_PER_SECOND] (port 443, password changeit;
// a rate slows responses so that Pause can be pressed). The app reaches it with -Djdk.net.hosts.file
// (content.example -> 127.0.0.1) and -Djavax.net.ssl.trustStore holding the keystore's certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    /** Each request as "path" or "path bytes=N-", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** 0 sends at full speed. */
    public volatile int bytesPerSecond;
    private final Path folder;
    private final HttpsServer server;

    public ContentServer(Path folder, Path keystore, char[] password, int port) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rathe-dict/", this::serve);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        Path file = folder.resolve(path.substring("/rathe-dict/".length())).normalize();
        try (exchange) {
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); return; }
            long total = Files.size(file), start = 0, end = total - 1;
            Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            boolean partial = bytes.matches();
            if (partial) {
                start = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long left = end - start + 1;
            exchange.sendResponseHeaders(partial ? 206 : 200, left == 0 ? -1 : left);
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(start);
                byte[] buffer = new byte[4096];
                while (left > 0) {
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    out.write(buffer, 0, count);
                    out.flush();
                    left -= count;
                    int rate = bytesPerSecond;
                    if (rate > 0) Thread.sleep(count * 1000L / rate);
                }
            } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
        }
    }

    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(Path.of(args[0]), Path.of(args[1]), "changeit".toCharArray(), 443);
        server.bytesPerSecond = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        System.out.println("Serving " + server.folder + " as https://content.example/rathe-dict/");
    }
}
