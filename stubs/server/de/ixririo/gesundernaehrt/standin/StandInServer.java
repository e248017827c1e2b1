// Stand-in for the app's web servers (content.example, stats.example, push-server.example and the
// other hosts of stubs/hosts): one HTTPS server on 127.0.0.1:443 inside the test JVM, answering
// from its own data. Content: the bundled content (src/main/content) overlaid by stubs/server/content,
// whose index.json entries are added to the bundled index. Endpoints are registered by path in start().
package de.ixririo.gesundernaehrt.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One endpoint: the request's path, query parameters and body in; the answer out, null for 404. */
    public interface Endpoint {
        byte[] answer(String path, Map<String, String> query, String body) throws Exception;
    }

    static final File BUNDLED = new File("src/main/content");
    static final File OVERLAY = new File("stubs/server/content");

    /** What arrived since start(): each request (path and query), statistics record and push token. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final List<String> stats = new CopyOnWriteArrayList<>();
    public static final List<String> tokens = new CopyOnWriteArrayList<>();

    private static HttpsServer server;

    public static void start() throws Exception {
        requests.clear();
        stats.clear();
        tokens.clear();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        handle("/json.php", StandInServer::fileList);
        // The file list decides what a client fetches; each listed file is served here.
        handle("/data/", (path, query, body) -> content(true).get(path.substring("/data/".length())));
        handle("/stats.php", (path, query, body) -> {
            stats.add(body);
            return "ok".getBytes(StandardCharsets.UTF_8);
        });
        handle("/saveToken.php", (path, query, body) -> {
            tokens.add(query.get("token_android"));
            return "ok".getBytes(StandardCharsets.UTF_8);
        });
        NearBy.register();
        server.start();
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Answers requests to the path (and below it) with the endpoint. */
    public static void handle(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            byte[] out;
            try (InputStream in = exchange.getRequestBody()) {
                out = endpoint.answer(exchange.getRequestURI().getPath(), parse(query),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                out = null;
            }
            exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    /** json.php: every file of the content folder, those changed since last_sync, and their MD5. */
    static byte[] fileList(String path, Map<String, String> query, String body) throws Exception {
        Map<String, byte[]> published = content(false);
        Map<String, byte[]> files = content("true".equals(query.get("overridePublishState")));
        long since = query.containsKey("last_sync")
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(query.get("last_sync")).getTime() : 0;
        JsonArray changed = new JsonArray();
        JsonArray all = new JsonArray();
        JsonObject hashes = new JsonObject();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey();
            all.add(new JsonPrimitive("/data/" + name));
            // A client that never asked for unpublished content does not have those files yet.
            if (Math.max(new File(BUNDLED, name).lastModified(), new File(OVERLAY, name).lastModified()) > since
                    || !published.containsKey(name)) {
                changed.add(new JsonPrimitive("/data/" + name));
            }
            hashes.addProperty(name, String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(file.getValue()))));
        }
        JsonObject out = new JsonObject();
        out.add("changedFiles", changed);
        out.add("allFiles", all);
        out.add("hashes", hashes);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The content folder's files by name; the files of unpublished subpages only when asked for. */
    static Map<String, byte[]> content(boolean withUnpublished) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        for (File dir : new File[]{BUNDLED, OVERLAY}) {
            for (File file : dir.listFiles()) files.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        JsonArray index = json(new File(BUNDLED, "index.json")).getAsJsonArray();
        index.addAll(json(new File(OVERLAY, "index.json")).getAsJsonArray());
        files.put("index.json", index.toString().getBytes(StandardCharsets.UTF_8));
        if (!withUnpublished) {
            Set<String> hidden = new HashSet<>();
            unpublished(index, false, hidden);
            files.keySet().removeAll(hidden);
        }
        return files;
    }

    static void unpublished(JsonElement element, boolean hidden, Set<String> out) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) unpublished(item, hidden, out);
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        hidden |= object.has("published") && !object.get("published").getAsBoolean();
        if (hidden && object.has("subpageId")) out.add(object.get("subpageId").getAsString() + ".json");
        for (Map.Entry<String, JsonElement> child : object.entrySet()) unpublished(child.getValue(), hidden, out);
    }

    static JsonElement json(File file) throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static Map<String, String> parse(String query) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // Under Robolectric Conscrypt is the first provider; a SunJSSE server fails its handshakes.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
