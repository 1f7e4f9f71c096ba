// Stands in for the team file server that TeamApi / TeamActivity talk to: users and projects given
// at start, bearer tokens, chunked uploads with versions (DATA/<projectId>/<fileId>/v<N>, parts in
// DATA/.parts), file list with q, download of the newest version.
package com.midedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * serve strips trailing slashes and lets only POST /api/auth/login through without a bearer token
 * listed in tokens. It routes every other request by method and by the path after
 * /api/projects/{id}/, turning any Err into its code and JSON body and any other exception into a
 * 500. An upload runs init, then PUTs whose offset must equal the bytes already received, then
 * complete, which moves the part file into the next version directory. Each Upload is guarded by
 * its own monitor and the files list by the TeamStub monitor, and complete takes them in that
 * order. Files are matched by project and path, so uploading the same path again keeps its id and
 * raises its version, while list filters on a lowercase substring of name or path and sorts by
 * path. Tokens are never removed, and all state except the stored parts and versions lives in
 * memory.
 */
public final class TeamStub {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data;
    private final int chunk;
    private final Map<String, String[]> users = new LinkedHashMap<>();    // username -> {password, displayName}
    private final Map<Integer, String> projects = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> username
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final List<JSONObject> files = new ArrayList<>(); // {id, project, name, path, size, version, uploader, updatedAt}
    private int nextId = 1;
    private final SecureRandom rnd = new SecureRandom();

    private static final class Upload { int project; String name, path, user; long size, received; File part; }

    private static final class Err extends Exception {
        final int code; final JSONObject body;
        Err(int code, JSONObject body) { super(body.optString("detail")); this.code = code; this.body = body; }
    }

    private static Err err(int code, String detail) throws Exception {
        return new Err(code, new JSONObject().put("detail", detail));
    }

    private TeamStub(int port, File data, String userList, String projectList, int chunk) throws Exception {
        this.data = data;
        this.chunk = chunk > 0 ? chunk : 1048576;
        for (String u : split(userList)) {
            String[] f = u.split(":", 3);
            if (f.length >= 2) users.put(f[0].trim(), new String[] { f[1], f.length > 2 ? f[2].trim() : f[0].trim() });
        }
        for (String p : split(projectList)) {
            String[] f = p.split(":", 2);
            projects.put(Integer.parseInt(f[0].trim()), f.length > 1 ? f[1].trim() : f[0].trim());
        }
        new File(data, ".parts").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) { serve(ex); }
        });
        server.setExecutor(pool);
        server.start();
    }

    public static TeamStub start(int port, File data, String users, String projects, int chunk) {
        try {
            return new TeamStub(port, data, users, projects, chunk);
        } catch (Exception e) {
            throw new IllegalStateException("TeamStub failed to start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    private void serve(HttpExchange ex) {
        try {
            String m = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            if (m.equals("POST") && path.equals("/api/auth/login")) { login(ex); return; }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(auth.substring(7).trim()) : null;
            if (user == null) throw err(401, "登录已失效，请重新登录");
            if (m.equals("GET") && path.equals("/api/projects")) {
                JSONArray a = new JSONArray();
                for (Map.Entry<Integer, String> e : projects.entrySet()) a.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                json(ex, 200, new JSONObject().put("projects", a));
                return;
            }
            String[] p = path.split("/");   // "", api, projects, {id}, ...
            if (p.length < 5 || !path.startsWith("/api/projects/")) throw err(404, "接口不存在");
            int pid;
            try { pid = Integer.parseInt(p[3]); } catch (NumberFormatException e) { pid = -1; }
            if (!projects.containsKey(pid)) throw err(404, "项目不存在");
            String tail = path.substring(("/api/projects/" + p[3] + "/").length());
            if (m.equals("GET") && tail.equals("files")) list(ex, pid);
            else if (m.equals("POST") && tail.equals("uploads/init")) init(ex, pid, user);
            else if (m.equals("PUT") && tail.matches("uploads/[^/]+")) put(ex, upload(pid, p[5]));
            else if (m.equals("POST") && tail.matches("uploads/[^/]+/complete")) complete(ex, pid, p[5]);
            else if (m.equals("GET") && tail.matches("files/[^/]+/download")) download(ex, pid, p[5]);
            else throw err(404, "接口不存在");
        } catch (Err e) {
            // drain the unread body first so the client sees the reply, not a reset
            try { read(ex.getRequestBody(), 0); json(ex, e.code, e.body); } catch (Exception ignored) {}
        } catch (Exception e) {
            try { read(ex.getRequestBody(), 0); json(ex, 500, new JSONObject().put("detail", "服务器错误：" + e)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws Exception {
        JSONObject b = body(ex);
        String name = b.optString("username", "").trim();
        String[] u = users.get(name);
        if (u == null || !u[0].equals(b.optString("password", ""))) throw err(401, "用户名或密码错误");
        String token = hex(24);
        tokens.put(token, name);
        json(ex, 200, new JSONObject().put("token", token)
                .put("user", new JSONObject().put("username", name).put("displayName", u[1])));
    }

    private void list(HttpExchange ex, int pid) throws Exception {
        String q = query(ex).containsKey("q") ? query(ex).get("q").trim().toLowerCase(Locale.ROOT) : "";
        TreeMap<String, JSONObject> hits = new TreeMap<>();   // sorted by path
        synchronized (this) {
            for (JSONObject f : files) {
                if (f.getInt("project") != pid || !(f.getString("name") + "\n" + f.getString("path")).toLowerCase(Locale.ROOT).contains(q)) continue;
                JSONObject o = new JSONObject(f.toString());
                o.remove("project");
                hits.put(o.getString("path"), o);
            }
        }
        json(ex, 200, new JSONObject().put("files", new JSONArray(hits.values())));
    }

    private void init(HttpExchange ex, int pid, String user) throws Exception {
        JSONObject b = body(ex);
        Upload u = new Upload();
        u.size = b.optLong("size", -1);
        if (u.size < 0) throw err(400, "文件大小无效");
        if (b.optString("filename", "").trim().isEmpty()) throw err(400, "缺少文件名");
        // path = subfolder + "/" + filename, without empty or "." parts; ".." is refused
        StringBuilder path = new StringBuilder();
        for (String s : (b.optString("path", "") + "/" + b.optString("filename", "")).replace('\\', '/').split("/")) {
            String t = s.trim();
            if (t.equals("..")) throw err(400, "路径无效");
            if (t.isEmpty() || t.equals(".")) continue;
            path.append(path.length() == 0 ? "" : "/").append(t);
            u.name = t;
        }
        if (u.name == null) throw err(400, "缺少文件名");
        u.project = pid; u.path = path.toString(); u.user = user;
        String id = hex(16);
        u.part = new File(data, ".parts/" + id + ".part");
        new FileOutputStream(u.part).close();
        uploads.put(id, u);
        json(ex, 200, new JSONObject().put("uploadId", id).put("chunkSize", chunk).put("offset", 0));
    }

    private void put(HttpExchange ex, Upload u) throws Exception {
        long offset;
        try { offset = Long.parseLong(query(ex).get("offset")); } catch (Exception e) { throw err(400, "缺少 offset"); }
        byte[] bytes = read(ex.getRequestBody(), chunk + 1);
        if (bytes.length > chunk) throw err(413, "分片超过 " + chunk + " 字节");
        synchronized (u) {
            if (offset != u.received) throw new Err(409, new JSONObject().put("detail", "偏移不符").put("received", u.received));
            if (u.received + bytes.length > u.size) throw err(400, "超出文件大小");
            try (OutputStream out = new FileOutputStream(u.part, true)) { out.write(bytes); }
            u.received += bytes.length;
            json(ex, 200, new JSONObject().put("received", u.received));
        }
    }

    private void complete(HttpExchange ex, int pid, String id) throws Exception {
        Upload u = upload(pid, id);
        JSONObject rec = null, out;
        synchronized (u) {
            if (u.received != u.size) throw err(400, "文件不完整");
            synchronized (this) {
                // same path in the project -> same file id, next version
                for (JSONObject f : files) if (f.getInt("project") == pid && f.getString("path").equals(u.path)) rec = f;
                int fileId = rec == null ? nextId : rec.getInt("id");
                int version = rec == null ? 1 : rec.getInt("version") + 1;
                File dir = new File(data, pid + "/" + fileId);
                dir.mkdirs();
                Files.move(u.part.toPath(), new File(dir, "v" + version).toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (rec == null) files.add(rec = new JSONObject().put("id", nextId++).put("project", pid));
                String[] who = users.get(u.user);
                rec.put("name", u.name).put("path", u.path).put("size", u.size).put("version", version)
                        .put("uploader", who == null ? u.user : who[1])
                        .put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                uploads.remove(id);
                out = new JSONObject().put("id", rec.get("id")).put("name", u.name).put("path", u.path)
                        .put("size", u.size).put("version", version).put("uploader", rec.get("uploader"));
            }
        }
        json(ex, 200, new JSONObject().put("file", out).put("version", out.getInt("version")));
    }

    private void download(HttpExchange ex, int pid, String fileId) throws Exception {
        File file = null;
        synchronized (this) {
            for (JSONObject f : files) {
                if (f.getInt("project") == pid && String.valueOf(f.getInt("id")).equals(fileId)) {
                    file = new File(data, pid + "/" + fileId + "/v" + f.getInt("version"));
                }
            }
        }
        if (file == null || !file.isFile()) throw err(404, "文件不存在");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), ex.getResponseBody());
    }

    // ------------------------------------------------------------------ helpers

    private Upload upload(int pid, String id) throws Exception {
        Upload u = uploads.get(id);
        if (u == null || u.project != pid) throw err(404, "上传会话不存在");
        return u;
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        String s = new String(read(ex.getRequestBody(), 1 << 20), "UTF-8").trim();
        try { return new JSONObject(s.isEmpty() ? "{}" : s); } catch (Exception e) { throw err(400, "请求格式错误"); }
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        // keeps at most max bytes but always reads the body to its end
        while ((n = in.read(b)) > 0) if (out.size() < max) out.write(b, 0, Math.min(n, max - out.size()));
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : (list == null ? "" : list).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    public static void main(String[] args) {
        Map<String, String> a = new HashMap<>();
        String[] defaults = { "--port", "18100", "--data", System.getProperty("java.io.tmpdir") + "/midedex-team",
                "--users", "alice:secret:Alice Chen", "--projects", "1:设计部", "--chunk", "1048576" };
        for (int i = 0; i < defaults.length; i += 2) a.put(defaults[i], defaults[i + 1]);
        for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
        File data = new File(a.get("--data"));
        TeamStub s = start(Integer.parseInt(a.get("--port")), data, a.get("--users"), a.get("--projects"), Integer.parseInt(a.get("--chunk")));
        System.out.println("team server http://127.0.0.1:" + s.port() + " data " + data.getAbsolutePath());
        System.out.println("users " + a.get("--users") + " projects " + a.get("--projects") + " chunk " + s.chunk);
    }
}
