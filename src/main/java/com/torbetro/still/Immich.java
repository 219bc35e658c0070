/*
 * Sends blocking HTTP calls to the server's API at a stored address with a stored key, and builds
 * the upload of a trimmed video. request carries every call: it adds the key, any browser cookies
 * for the server and a JSON or multipart body, and turns answers that are not JSON, or failure
 * codes, into IOExceptions. checksum hashes a file to base64 SHA-1. match uses that hash to find
 * an existing asset. saveTrim uses it to verify an upload before it copies albums, metadata and
 * tags and, if asked, trashes the source.
 */
package com.torbetro.still;

import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Immich's REST API under the stored server address, with the stored API key. Calls block, so
 * callers run them on the work queue.
 */
final class Immich {
    /**
     * Separates the parts of the multipart form that saveTrim builds; request names it in the
     * Content-Type header, so both sides must use this same value.
     */
    static final String BOUNDARY = "FreezeUpload7MA4YWxkTrZu0gW";
    final MainActivity activity;
    final String server, key;

    /**
     * Reads the address and key once, so a later change to the stored preferences takes effect
     * only in a new instance.
     */
    Immich(MainActivity activity) {
        this.activity = activity;
        server = activity.prefs.getString("server", "");
        key = activity.prefs.getString("key", "");
    }

    /**
     * Sends one request to server + "/api" + path. The body is a JSONObject, or the bytes of a
     * multipart form. Returns the parsed JSON answer, or null when there is none. An answer that
     * is not JSON comes from the server's access gate, which is noted under "gateway".
     */
    Object request(String path, String method, Object body) throws IOException {
        // Paths start with a slash, so "/assets/abc" becomes server + "/api/assets/abc".
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000); connection.setReadTimeout(60000);
            connection.setRequestProperty("x-api-key", key);
            connection.setRequestProperty("Accept", "application/json");
            // Cookies left by the sign-in in AccessActivity's WebView let requests pass the access
            // gate; when there are none, no Cookie header is sent.
            String cookies = CookieManager.getInstance().getCookie(server);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            if (body != null) {
                // A byte[] body (the multipart form) is sent as is; any other object is sent as
                // its toString in UTF-8, which for a JSONObject is its JSON text.
                byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body instanceof byte[]
                        ? "multipart/form-data; boundary=" + BOUNDARY : "application/json");
                // Fixed-length streaming sends the Content-Length up front instead of chunking the
                // body.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int code = connection.getResponseCode();
            String text;
            // Statuses of 400 and above carry their body on the error stream; getErrorStream can
            // return null, which is read as an empty answer.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                text = in == null ? "" : new String(IO.read(in), StandardCharsets.UTF_8);
            }
            String type = connection.getContentType();
            // A non-empty body without a JSON content type is taken as the gate's sign-in page;
            // the gateway flag is stored before the throw, so it stays set after this call fails.
            if (!text.trim().isEmpty() && (type == null || !type.contains("json"))) {
                activity.prefs.edit().putBoolean("gateway", true).apply();
                throw new IOException("The server’s access gate needs a browser sign-in. Use “Authenticate server access”.");
            }
            Object answer = null;
            // nextValue parses an object, an array or a bare value; an empty body leaves answer
            // null.
            try { if (!text.trim().isEmpty()) answer = new JSONTokener(text).nextValue(); }
            catch (JSONException broken) { throw new IOException("Unreadable answer from Immich"); }
            // Any status outside 2xx fails with the server's "message" when the answer was a JSON
            // object, otherwise with the code, e.g. "Immich answered HTTP 404".
            if (code < 200 || code > 299) {
                String message = answer instanceof JSONObject ? ((JSONObject) answer).optString("message") : "";
                throw new IOException(message.isEmpty() ? "Immich answered HTTP " + code : message);
            }
            return answer;
        } finally {
            // Runs on every exit, including each of the throws above.
            connection.disconnect();
        }
    }

    /**
     * Base64 without line breaks, the same form that match and saveTrim compare with the checksum
     * field of assets.
     */
    static String checksum(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            for (int count; (count = in.read(buffer)) != -1; ) digest.update(buffer, 0, count);
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException missing) { throw new IOException(missing); }
    }

    /**
     * The id of the library asset that holds exactly this file, or null.
     */
    String match(File file) throws IOException {
        // Searches by checksum, then checks each returned item's checksum itself and returns the
        // id of the first equal one.
        try {
            String sum = checksum(file);
            JSONObject found = (JSONObject) request("/search/metadata", "POST", new JSONObject().put("checksum", sum));
            JSONArray items = found.getJSONObject("assets").getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
                if (sum.equals(items.getJSONObject(i).optString("checksum"))) return items.getJSONObject(i).getString("id");
            return null;
        } catch (JSONException broken) { throw new IOException("Unreadable answer from Immich"); }
    }

    /**
     * Fetches one asset's JSON record by id; saveTrim reads the new upload's checksum from it.
     */
    JSONObject get(String id) throws IOException { return (JSONObject) request("/assets/" + id, "GET", null); }

    /**
     * Uploads the trimmed file with the capture time, checks that the server holds the same
     * bytes, gives it the original's albums, supported metadata and tags, and only then, when
     * replace, moves the original to the trash. Any failure throws before the original is touched.
     */
    void saveTrim(File file, long captured, String sourceId, JSONObject source, boolean replace) throws IOException {
        // Each request throws on failure and the steps run in order, so the trash step at the end
        // is reached only after the upload, verification, albums, metadata and tags all succeed.
        try {
            // The capture time as an ISO-8601 UTC instant, used both for the file times in the
            // form and for dateTimeOriginal.
            String when = Instant.ofEpochMilli(captured).toString();
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            // A 1000-byte clip.mp4 gives the deviceAssetId "freeze-clip.mp4-1000".
            String[][] fields = {{"deviceAssetId", "freeze-" + file.getName() + "-" + file.length()}, {"deviceId", "Freeze"},
                    {"fileCreatedAt", when}, {"fileModifiedAt", when}};
            // Each text field is one part: a boundary line, a Content-Disposition header with the
            // field name, a blank line, the value, then CRLF.
            for (String[] field : fields)
                form.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            form.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"assetData\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The whole file is held in memory inside the form before it is sent.
            form.write(Files.readAllBytes(file.toPath()));
            // The boundary with two trailing dashes closes the form.
            form.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            String id = ((JSONObject) request("/assets", "POST", form.toByteArray())).getString("id");
            // Compares the stored copy's checksum with the local file's; a mismatch throws before
            // the albums or the original are touched.
            if (!checksum(file).equals(get(id).optString("checksum"))) throw new IOException("Immich copy did not verify; the original was kept");
            JSONObject ids = new JSONObject().put("ids", new JSONArray().put(id));
            // Lists the albums that hold the source asset and adds the new asset to each of them.
            JSONArray albums = (JSONArray) request("/albums?assetId=" + sourceId, "GET", null);
            for (int i = 0; i < albums.length(); i++) request("/albums/" + albums.getJSONObject(i).getString("id") + "/assets", "PUT", ids);
            // The capture time and the source's favourite flag are always sent; description and
            // rating are copied only when exifInfo holds them non-null, and the location only when
            // both coordinates are present.
            JSONObject exif = source.optJSONObject("exifInfo"), metadata = new JSONObject().put("dateTimeOriginal", when)
                    .put("isFavorite", source.optBoolean("isFavorite"));
            if (exif != null) {
                if (!exif.isNull("description")) metadata.put("description", exif.optString("description"));
                if (!exif.isNull("latitude") && !exif.isNull("longitude"))
                    metadata.put("latitude", exif.getDouble("latitude")).put("longitude", exif.getDouble("longitude"));
                if (!exif.isNull("rating")) metadata.put("rating", exif.getInt("rating"));
            }
            request("/assets/" + id, "PUT", metadata);
            // Adds the new asset to each of the source's tags; with no tags array the loop is
            // skipped.
            JSONArray tags = source.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) request("/tags/" + tags.getJSONObject(i).getString("id") + "/assets", "PUT", ids);
            // force false asks the server to move the source to the trash rather than delete it
            // for good.
            if (replace) request("/assets", "DELETE", new JSONObject().put("ids", new JSONArray().put(sourceId)).put("force", false));
        } catch (JSONException | ClassCastException broken) { throw new IOException("Unreadable answer from Immich"); }
    }
}
