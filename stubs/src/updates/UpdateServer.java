// Stand-in for Freeze's update server (https://updates.example/…), which cannot be reached here: a
// small working HTTPS server on this machine (port 443, certificate target/stub.jks, made by the
// build; the build's hosts file points updates.example here). It serves /still/update.json, built
// from the values a run gives it, and the update file it names, with that file's own SHA-256.
// Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=updates.UpdateServer -Dexec.args="5 0.4.0 notes update.apk"
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;


import org.json.JSONObject;

public class UpdateServer implements AutoCloseable {
    final HttpsServer server;
    volatile JSONObject manifest = new JSONObject();
    volatile File file;

    public UpdateServer(int port) throws Exception {
        server = immich.ImmichServer.https(port);
        server.createContext("/still/", this::handle);
        server.start();
    }

    /**
     * Offers file as versionCode / versionName. sha256 is what the manifest claims, or null for the
     * file's own digest.
     */
    public void offer(int versionCode, String versionName, String notes, File file, String sha256) throws Exception {
        this.file = file;
        String digest = sha256;
        if (digest == null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
            digest = hex.toString();
        }
        manifest = new JSONObject().put("available", true).put("latest", new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("notes", notes).put("url", "https://updates.example/still/" + file.getName()).put("sha256", digest));
    }

    /** Answers that the installed version is the latest. */
    public void current(int versionCode, String versionName) throws Exception {
        file = null;
        manifest = new JSONObject().put("available", false).put("latest", new JSONObject().put("versionCode", versionCode).put("versionName", versionName));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/still/update.json") ? manifest.toString().getBytes(StandardCharsets.UTF_8)
                : file != null && path.equals("/still/" + file.getName()) ? Files.readAllBytes(file.toPath()) : null;
        if (body == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }

    /** Offers the file args[3] as versionCode args[0], versionName args[1], with notes args[2]. */
    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(443);
        server.offer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), null);
        System.out.println("Update stand-in at https://updates.example/still/update.json");
        Thread.currentThread().join();
    }
}
