/*
 * Talks to a team file server over HTTP: it logs in, keeps the session in shared preferences,
 * lists projects and files, and uploads a picked content URI in chunks. Every remote call goes
 * through request, which sends JSON or raw bytes, adds a bearer token when one is given, and turns
 * any non-2xx reply into an Exception carrying the server's detail text. saveLogin writes the
 * session values under the K_ keys, passing the token through SecurePrefs, and the static getters
 * read them back. An upload must call init, then PUT chunks at rising offsets, then complete, all
 * with the same uploadId.
 */
package com.midedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Team-drop HTTP client: bearer token + chunked file upload. */
public final class TeamApi {
    public static final String K_BASE = "team_base";
    public static final String K_TOKEN = "team_token";
    public static final String K_USER = "team_user";
    public static final String K_NAME = "team_name";
    public static final String K_PROJ = "team_proj";
    public static final String K_PROJ_NAME = "team_proj_name";

    /**
     * 4 MiB, or 4194304 bytes; it is also the ceiling for any chunk size the server suggests, so
     * the upload buffer never grows past this.
     */
    public static final int CHUNK = 4 * 1024 * 1024;  // upload chunk size
    /**
     * Applies to connecting only; request sets the read timeout separately to 120 seconds.
     */
    private static final int TIMEOUT = 20000;
    private TeamApi() {}

    /**
     * Called after each chunk with the bytes acknowledged so far, the total size and a status
     * label, then once more at the end with sent equal to total.
     */
    public interface Progress { void onProgress(long sent, long total, String status); }

    public static SharedPreferences prefs(Context c) { return ApiClient.prefs(c); }
    public static String base(Context c) { String s = prefs(c).getString(K_BASE, ""); return s==null?"":s; }
    /**
     * saveLogin stores the token encrypted, so it is decrypted on read; after logout the stored
     * value is an empty string.
     */
    public static String token(Context c) { return SecurePrefs.decrypt(prefs(c).getString(K_TOKEN, "")); }
    public static String userName(Context c) {
        // Prefers the display name, falls back to the login username, and returns an empty string
        // if neither is set.
        String s = prefs(c).getString(K_NAME, ""); if (s == null || s.isEmpty()) s = prefs(c).getString(K_USER, ""); return s==null?"":s;
    }
    public static String projectId(Context c) { return prefs(c).getString(K_PROJ, ""); }
    public static String projectName(Context c) { String s = prefs(c).getString(K_PROJ_NAME, ""); return s==null?"":s; }

    /** Normalize user base URL: trim, strip trailing slashes, default http scheme. */
    public static String normalize(String raw) {
        String u = raw == null ? "" : raw.trim();
        if (u.isEmpty()) return "";
        if (!u.matches("(?i)^https?://.*")) u = "http://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length()-1);
        return u;
    }

    public static JSONObject login(String base, String username, String password) throws Exception {
        JSONObject body = new JSONObject()
                .put("username", username == null ? "" : username.trim())
                .put("password", password == null ? "" : password);
        // An empty token means request sends no Authorization header for the login call.
        return request("POST", normalize(base) + "/api/auth/login", "", body.toString().getBytes("UTF-8"), "application/json");
    }

    /**
     * result is the JSON returned by login; if it has no user object, the stored username and
     * display name are both empty.
     */
    public static void saveLogin(Context c, String base, JSONObject result) throws Exception {
        JSONObject user = result.optJSONObject("user");
        if (user == null) user = new JSONObject();
        String token = result.optString("token", "");
        String username = user.optString("username", "");
        // The display name defaults to the username when the server omits it.
        String display = user.optString("displayName", username);
        prefs(c).edit().putString(K_BASE, normalize(base))
                .putString(K_TOKEN, SecurePrefs.encrypt(token))
                .putString(K_USER, username)
                .putString(K_NAME, display).apply();
    }

    public static void logout(Context c) {
        // Discard the session token; the base URL and user names stay stored.
        prefs(c).edit().putString(K_TOKEN, "").apply();
    }

    public static JSONArray projects(String base, String token) throws Exception {
        JSONObject res = request("GET", normalize(base) + "/api/projects", token, null, "");
        JSONArray arr = res.optJSONArray("projects");
        // A reply without a "projects" key yields an empty array instead of null, so callers can
        // iterate it directly.
        return arr == null ? new JSONArray() : arr;
    }

    public static JSONArray files(String base, String token, int projectId, String q) throws Exception {
        String path = normalize(base) + "/api/projects/" + projectId + "/files";
        // The query is added only when it is not blank; it is trimmed and URL-encoded, so "a b"
        // becomes "?q=a+b".
        if (q != null && !q.trim().isEmpty()) path += "?q=" + URLEncoder.encode(q.trim(), "UTF-8");
        JSONObject res = request("GET", path, token, null, "");
        JSONArray arr = res.optJSONArray("files");
        return arr == null ? new JSONArray() : arr;
    }

    /**
     * uploadFile reads uploadId, plus optional chunkSize and offset, from the reply.
     */
    public static JSONObject initUpload(String base, String token, int projectId, String filename, long size, String relativePath) throws Exception {
        JSONObject body = new JSONObject()
                .put("filename", filename)
                .put("size", size)
                .put("path", relativePath == null ? "" : relativePath);
        return request("POST", normalize(base) + "/api/projects/" + projectId + "/uploads/init", token,
                body.toString().getBytes("UTF-8"), "application/json");
    }

    public static JSONObject putChunk(String base, String token, int projectId, String uploadId, long offset, byte[] data) throws Exception {
        // offset tells the server where this chunk's bytes begin within the file.
        String path = normalize(base) + "/api/projects/" + projectId + "/uploads/" + URLEncoder.encode(uploadId, "UTF-8") + "?offset=" + offset;
        return request("PUT", path, token, data, "application/octet-stream");
    }

    public static JSONObject completeUpload(String base, String token, int projectId, String uploadId) throws Exception {
        JSONObject body = new JSONObject().put("sha256", "");
        return request("POST", normalize(base) + "/api/projects/" + projectId + "/uploads/" + URLEncoder.encode(uploadId, "UTF-8") + "/complete", token,
                body.toString().getBytes("UTF-8"), "application/json");
    }

    /** Upload one picked file into the given project; returns the completed record. */
    public static JSONObject uploadFile(Context c, String base, String token, int projectId, Uri uri, String logicalPath, Progress progress) throws Exception {
        String name = displayName(c, uri);
        long size = sizeOf(c, uri);
        File temp = null;
        InputStream input;
        // A known size lets the file stream straight from the provider; otherwise it is first
        // copied to the cache so its length is known, because initUpload needs the size up front.
        if (size >= 0) {
            input = c.getContentResolver().openInputStream(uri);
        } else {
            // The file name includes a timestamp, and the finally block below deletes the file.
            temp = new File(c.getCacheDir(), "team_upload_" + System.currentTimeMillis());
            try {
                copyToFile(c, uri, temp);
                size = temp.length();
                input = new FileInputStream(temp);
            } catch (Exception e) {
                // A copy that failed partway leaves no temp file behind.
                temp.delete();
                throw e;
            }
        }
        // openInputStream can return null, so a null stream is reported as an error.
        if (input == null) throw new Exception("无法读取所选文件");
        try {
            JSONObject init = initUpload(base, token, projectId, name, size, logicalPath);
            String uploadId = init.optString("uploadId", "");
            int chunkSize = init.optInt("chunkSize", CHUNK);
            // A non-positive chunk size, or one above CHUNK, falls back to CHUNK; a server value
            // of 8 MiB, for example, becomes 4 MiB.
            if (chunkSize <= 0 || chunkSize > CHUNK) chunkSize = CHUNK;
            // A nonzero offset from the server resumes an earlier upload, and skip can move fewer
            // bytes than asked, so the loop repeats until the stream lines up with that offset.
            long offset = init.optLong("offset", 0);
            long skipped = 0;
            while (skipped < offset) {
                long n = input.skip(offset - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            byte[] buffer = new byte[chunkSize];
            final long total = size;
            while (offset < total) {
                // The last chunk may be shorter: a 10 MiB file with 4 MiB chunks sends 4, 4 and 2
                // MiB at offsets 0, 4 MiB and 8 MiB.
                int requested = (int) Math.min(chunkSize, total - offset);
                int read = 0;
                // read may return fewer bytes than requested, so this loop keeps filling the chunk
                // until it is full or the stream ends.
                while (read < requested) {
                    int n = input.read(buffer, read, requested - read);
                    if (n < 0) break;
                    read += n;
                }
                // If the stream ends early, sending stops and the code goes on to the complete
                // call.
                if (read <= 0) break;
                // A full chunk sends the buffer itself; a short final chunk is copied so that the
                // body length, which request uses as the fixed streaming length, equals the bytes
                // read.
                byte[] chunk = read == chunkSize ? buffer : Arrays.copyOf(buffer, read);
                JSONObject res = putChunk(base, token, projectId, uploadId, offset, chunk);
                // The server's "received" count becomes the next offset; without it, the offset
                // simply advances by the bytes sent.
                offset = res.optLong("received", offset + read);
                if (progress != null) progress.onProgress(offset, total, "上传中");
            }
            JSONObject done = completeUpload(base, token, projectId, uploadId);
            if (progress != null) progress.onProgress(total, total, "完成");
            return done;
        } finally {
            // Runs whether the upload succeeds or throws: it closes the input and removes any
            // cache copy.
            try { input.close(); } catch (Exception ignored) {}
            if (temp != null) { //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static JSONObject request(String method, String url, String token, byte[] body, String contentType) throws Exception {
        // Opens one connection per call and disconnects after reading the body, so no connection
        // is reused between calls.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        // The 120-second read timeout leaves time for replies to large chunk PUTs.
        conn.setReadTimeout(120000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
        int code = conn.getResponseCode();
        // Error bodies come from the error stream, which may be null; readAll turns null into an
        // empty string.
        String raw = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
        conn.disconnect();
        if (code < 200 || code >= 300) {
            String detail = raw;
            try {
                // The error detail may be a string or an object with a message; if the body is not
                // JSON, the raw text stays as the message.
                JSONObject j = new JSONObject(raw);
                Object d = j.opt("detail");
                if (d instanceof String) detail = (String) d;
                else if (d instanceof JSONObject) detail = ((JSONObject) d).optString("message", raw);
            } catch (Exception ignored) {}
            // An empty error body becomes a message such as "HTTP 404".
            if (detail == null || detail.trim().isEmpty()) detail = "HTTP " + code;
            throw new Exception(detail.trim());
        }
        // An empty successful body yields an empty JSONObject, so callers using opt* methods get
        // their defaults.
        return (raw == null || raw.trim().isEmpty()) ? new JSONObject() : new JSONObject(raw);
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) >= 0) out.write(b, 0, n);
        in.close();
        // Reads the stream to its end, closes it and decodes the bytes as UTF-8.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Reads the provider's DISPLAY_NAME column; if the query fails or the name is empty, it falls
     * back to the URI's last path segment, then to a fixed default name.
     */
    private static String displayName(Context c, Uri uri) {
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = cur.getString(idx);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        String fallback = uri.getLastPathSegment();
        return fallback == null || fallback.isEmpty() ? "上传文件" : fallback;
    }

    /**
     * Tries the SIZE column first, then the asset descriptor's length, which is negative when
     * unknown; it returns -1 when neither gives a length.
     */
    private static long sizeOf(Context c, Uri uri) {
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int idx = cur.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !cur.isNull(idx)) return cur.getLong(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        try {
            AssetFileDescriptor afd = c.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                long len = afd.getLength();
                afd.close();
                if (len >= 0) return len;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * If the copy fails partway, dest may be left partly written; uploadFile deletes it in that
     * case.
     */
    private static void copyToFile(Context c, Uri uri, File dest) throws Exception {
        InputStream in = c.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("无法读取所选文件");
        OutputStream out = new FileOutputStream(dest);
        try {
            // Copies in 1 MiB blocks until read returns a negative count at the end of the stream.
            byte[] b = new byte[1024 * 1024];
            int n;
            while ((n = in.read(b)) >= 0) out.write(b, 0, n);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            out.close();
        }
    }
}
