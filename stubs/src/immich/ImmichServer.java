// Stand-in for an Immich server, which cannot be had here: a small working replacement over HTTPS
// on this machine (certificate target/stub.jks, made by the build). It serves just the REST calls
// Freeze makes, for real, on an in-memory library: assets with their bytes, SHA-1 checksums, EXIF
// dates and metadata, albums, tags and a trash, behind an API key. With a gate cookie set, it
// plays an access-gate proxy: every request without that cookie gets an HTML sign-in page.
// Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=immich.ImmichServer -Dexec.args="8443 KEY video.mp4"
package immich;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImmichServer implements AutoCloseable {
    public static class Asset {
        public final String id;
        public final byte[] bytes;
        public final String checksum;
        public final JSONObject exif = new JSONObject();
        public String fileCreatedAt;
        public boolean favorite, trashed;
        public final Set<String> tags = new LinkedHashSet<>();

        Asset(String id, byte[] bytes) throws Exception {
            this.id = id; this.bytes = bytes;
            checksum = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        }
    }

    public final Map<String, Asset> assets = new LinkedHashMap<>();
    public final Map<String, Set<String>> albums = new LinkedHashMap<>();
    public final Map<String, String> tagNames = new LinkedHashMap<>();
    public final String key;
    /** When set, the access gate is on and this is the cookie ("name=value") that passes it. */
    public volatile String gateCookie;
    /** When set, uploads are stored with a byte too many, as after a damaged transfer. */
    public volatile boolean corruptUploads;
    final HttpsServer server;
    int ids;

    public ImmichServer(int port, String key) throws Exception {
        this.key = key;
        server = https(port);
        server.createContext("/", this::handle);
        server.start();
    }

    /** An HTTPS server on 127.0.0.1:port with the build's self-signed certificate. */
    public static HttpsServer https(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"))) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    public String address() { return "https://localhost:" + server.getAddress().getPort(); }

    public synchronized Asset add(byte[] bytes, String dateTimeOriginal) throws Exception {
        Asset asset = new Asset("asset-" + ++ids, bytes);
        asset.exif.put("dateTimeOriginal", dateTimeOriginal);
        asset.fileCreatedAt = dateTimeOriginal;
        assets.put(asset.id, asset);
        return asset;
    }

    public synchronized String album(String... assetIds) {
        String id = "album-" + ++ids;
        albums.put(id, new LinkedHashSet<>(List.of(assetIds)));
        return id;
    }

    public synchronized String tag(String name, String assetId) {
        String id = "tag-" + ++ids;
        tagNames.put(id, name);
        assets.get(assetId).tags.add(id);
        return id;
    }

    synchronized JSONObject json(Asset asset) throws Exception {
        JSONArray tags = new JSONArray();
        for (String tag : asset.tags) tags.put(new JSONObject().put("id", tag).put("name", tagNames.get(tag)));
        return new JSONObject().put("id", asset.id).put("checksum", asset.checksum).put("fileCreatedAt", asset.fileCreatedAt)
                .put("isFavorite", asset.favorite).put("isTrashed", asset.trashed).put("exifInfo", asset.exif).put("tags", tags);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (gateCookie != null && (cookie == null || !cookie.contains(gateCookie))) {
                send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1><form method=post><input name=user></form></body></html>");
                return;
            }
            if (!key.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                send(exchange, 401, "application/json", new JSONObject().put("message", "Invalid API key").put("statusCode", 401).toString());
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (answer == null) { exchange.sendResponseHeaders(204, -1); exchange.close(); }
            else send(exchange, 200, "application/json", answer.toString());
        } catch (NotFound missing) {
            send(exchange, 404, "application/json", "{\"message\":\"Not found\",\"statusCode\":404}");
        } catch (Exception failure) {
            send(exchange, 400, "application/json", "{\"message\":" + JSONObject.quote("Bad request: " + failure) + "}");
        }
    }

    static class NotFound extends Exception {}

    synchronized Object answer(String method, String path, String query, String type, byte[] body) throws Exception {
        String call = method + " " + path;
        // A fixed user answers whatever key was accepted, where Immich returns the owner of that
        // key.
        if (call.equals("GET /api/users/me")) return new JSONObject().put("id", "user-1").put("email", "owner@example.com");
        if (call.equals("POST /api/search/metadata")) {
            String sum = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("checksum");
            JSONArray items = new JSONArray();
            // Every match comes back in one page with no next page, and trashed assets are always
            // left out, where Immich can be asked to include them.
            for (Asset asset : assets.values()) if (!asset.trashed && asset.checksum.equals(sum)) items.put(json(asset));
            return new JSONObject().put("assets", new JSONObject().put("items", items).put("total", items.length()));
        }
        if (call.equals("POST /api/assets")) return upload(type, body);
        if (call.equals("DELETE /api/assets")) {
            JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("ids");
            // Deletion here only ever moves assets to the trash: a force flag in the body is
            // ignored, where Immich would then delete them for good.
            for (int i = 0; i < ids.length(); i++) asset(ids.getString(i)).trashed = true;
            return null;
        }
        if (call.equals("GET /api/albums")) {
            String id = query != null && query.startsWith("assetId=") ? query.substring(8) : null;
            JSONArray found = new JSONArray();
            for (Map.Entry<String, Set<String>> album : albums.entrySet())
                if (id == null || album.getValue().contains(id)) found.put(new JSONObject().put("id", album.getKey()));
            return found;
        }
        String[] parts = path.split("/");
        if (method.equals("GET") && parts.length == 4 && parts[2].equals("assets")) return json(asset(parts[3]));
        if (method.equals("PUT") && parts.length == 4 && parts[2].equals("assets")) {
            Asset asset = asset(parts[3]);
            JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String field : new String[]{"dateTimeOriginal", "description", "latitude", "longitude", "rating"})
                if (change.has(field)) asset.exif.put(field, change.get(field));
            if (change.has("isFavorite")) asset.favorite = change.getBoolean("isFavorite");
            return json(asset);
        }
        if (method.equals("PUT") && parts.length == 5 && parts[4].equals("assets") && (parts[2].equals("albums") || parts[2].equals("tags"))) {
            if (parts[2].equals("albums") ? !albums.containsKey(parts[3]) : !tagNames.containsKey(parts[3])) throw new NotFound();
            JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("ids"), results = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (parts[2].equals("albums")) albums.get(parts[3]).add(asset(ids.getString(i)).id);
                else asset(ids.getString(i)).tags.add(parts[3]);
                // Each id is reported a success, even one already in the album or tag, where
                // Immich marks such an id as failed with a duplicate error.
                results.put(new JSONObject().put("id", ids.getString(i)).put("success", true));
            }
            return results;
        }
        throw new NotFound();
    }

    Asset asset(String id) throws NotFound {
        Asset asset = assets.get(id);
        if (asset == null) throw new NotFound();
        return asset;
    }

    /** POST /api/assets: a multipart form with assetData and the dates. */
    JSONObject upload(String type, byte[] body) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] data = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (name.equals("assetData")) data = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name, value);
        }
        if (data == null || !fields.containsKey("deviceAssetId") || !fields.containsKey("fileCreatedAt")) throw new IllegalArgumentException("assetData, deviceAssetId and fileCreatedAt are required");
        for (Asset asset : assets.values()) if (Arrays.equals(asset.bytes, data)) return new JSONObject().put("id", asset.id).put("status", "duplicate");
        Asset asset = new Asset("asset-" + ++ids, corruptUploads ? Arrays.copyOf(data, data.length + 1) : data);
        asset.fileCreatedAt = fields.get("fileCreatedAt");
        // The EXIF date is copied from the form's fileCreatedAt, where Immich reads it from the
        // uploaded file's own metadata.
        asset.exif.put("dateTimeOriginal", fields.get("fileCreatedAt"));
        assets.put(asset.id, asset);
        return new JSONObject().put("id", asset.id).put("status", "created");
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { server.stop(0); }

    /** Starts on the given port with the given API key; each further argument is a video put in the library. */
    public static void main(String[] args) throws Exception {
        ImmichServer server = new ImmichServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) server.add(Files.readAllBytes(Paths.get(args[i])), "2024-05-01T10:00:00.000Z");
        System.out.println("Immich stand-in at " + server.address() + " (set it in Freeze's Settings)");
        Thread.currentThread().join();
    }
}
