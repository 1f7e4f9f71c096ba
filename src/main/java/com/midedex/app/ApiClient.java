/*
 * Keeps the pairing session with a computer in private SharedPreferences and calls that computer's
 * HTTP API. pair() posts a pairing request and saves the address, the token (through
 * SecurePrefs.encrypt), the device id and the chosen project. Each address also gets an entry in
 * the "hosts" JSON array, and switchHost() copies such an entry back into the top-level keys.
 * Instance methods go through call(), which prefixes the saved address and sends the saved token;
 * http() and reply() make the request and turn HTTP errors into exceptions that carry the server's
 * message. The static writers are synchronized on the class, so their read-modify-write of "hosts"
 * cannot interleave.
 */
package com.midedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电脑端接口 + 本机保存的配对会话。
 *
 * prefs（midedex）：addr 电脑地址、token 令牌（SecurePrefs 加密）、dev 设备 id、
 * proj / proj_name 当前项目、projects 项目列表、lan_addr 局域网地址、
 * hosts 已保存的电脑、cloud_url / cloud_exp 云投递链接缓存。
 */
public class ApiClient {

    private static final String PREF = "midedex";
    /**
     * Applies to every request; each call passes its own read timeout.
     */
    private static final int CONNECT_TIMEOUT = 8000;

    private final Context ctx;

    public static class PairResult {
        public final JSONObject state;
        public final String projectName;
        PairResult(JSONObject state, String projectName) {
            this.state = state;
            this.projectName = projectName;
        }
    }

    public ApiClient(Context c) {
        Context app = c.getApplicationContext();
        // Keeps the application context when there is one, otherwise the context it was given.
        this.ctx = app != null ? app : c;
    }

    // ── 本机会话 ─────────────────────────────────────────────

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String str(Context ctx, String key) {
        // A missing or null value becomes "", so callers only test isEmpty().
        String s = prefs(ctx).getString(key, "");
        return s == null ? "" : s;
    }

    public static String base(Context ctx) { return str(ctx, "addr"); }

    public static String token(Context ctx) {
        // The stored form is encrypted; a null from decrypt becomes "".
        String s = SecurePrefs.decrypt(str(ctx, "token"));
        return s == null ? "" : s;
    }

    public static synchronized String deviceId(Context ctx) {
        String d = str(ctx, "dev");
        if (d.isEmpty()) {
            // Created once: "and-" plus the first 16 hex digits of a random UUID with its dashes
            // removed. Being synchronized, two first callers cannot store different ids.
            d = "and-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs(ctx).edit().putString("dev", d).apply();
        }
        return d;
    }

    /** 没有保存项目时是 "inbox"，与 AlbumBackup 和设置页项目列表的兜底一致。 */
    public static String projectId(Context ctx) {
        // Both a missing and a stored empty value, which saveSession() can write, give "inbox".
        String s = prefs(ctx).getString("proj", "inbox");
        return s == null || s.isEmpty() ? "inbox" : s;
    }

    public static String projectName(Context ctx) { return str(ctx, "proj_name"); }

    public static JSONArray projects(Context ctx) { return array(str(ctx, "projects")); }

    public static synchronized void saveProjects(Context ctx, JSONArray arr) {
        if (arr == null) arr = new JSONArray();
        // The list is also copied into the current address's host entry, and both are written in
        // one apply().
        SharedPreferences.Editor ed = prefs(ctx).edit().putString("projects", arr.toString());
        JSONArray hs = hosts(ctx);
        JSONObject h = find(hs, base(ctx));
        if (h != null) {
            try { h.put("projects", arr); } catch (Exception ignore) {}
            ed.putString("hosts", hs.toString());
        }
        ed.apply();
    }

    public static synchronized void saveSession(Context ctx, String base, String token, String dev,
                                                String pid, String pname) {
        // Nulls are stored as "", so the getters never see null.
        base = base == null ? "" : base;
        String enc = SecurePrefs.encrypt(token == null ? "" : token);
        dev = dev == null ? "" : dev;
        pid = pid == null ? "" : pid;
        pname = pname == null ? "" : pname;
        JSONArray hs = hosts(ctx);
        JSONObject h = find(hs, base);
        try {
            if (h == null) {
                h = new JSONObject();
                h.put("base", base);
                // A host saved for the first time takes the current list only when it is the
                // current computer; pair()'s callers store the new list right after.
                h.put("projects", base.equals(base(ctx)) ? projects(ctx) : new JSONArray());
                hs.put(h);
            }
            // The host entry keeps the encrypted form, so switchHost() can copy it straight back
            // to "token".
            h.put("token", enc);
            h.put("dev", dev);
            h.put("proj", pid);
            h.put("proj_name", pname);
        } catch (Exception ignore) {}
        // One editor commits the session keys and the updated hosts list together.
        prefs(ctx).edit()
                .putString("addr", base)
                .putString("token", enc)
                .putString("dev", dev)
                .putString("proj", pid)
                .putString("proj_name", pname)
                .putString("hosts", hs.toString())
                .apply();
    }

    /** 配对：code 为空且 quick=true 时走同网免码连接。 */
    public static PairResult pair(Context ctx, String base, String code, boolean quick) throws Exception {
        if (base == null || base.isEmpty()) throw new Exception("地址为空");
        JSONObject body = new JSONObject();
        // The body is {"code": trimmed code, "quick": flag, "deviceId": id}; passing "" as the
        // token makes http() leave out the X-Token header.
        body.put("code", code == null ? "" : code.trim());
        body.put("quick", quick);
        String dev = deviceId(ctx);
        body.put("deviceId", dev);
        // No X-Token here: a saved token belongs to whichever computer was paired before.
        String resp = text(http("POST", base + "/api/pair", "",
                body.toString().getBytes("UTF-8"), "application/json", 20000));
        JSONObject state = new JSONObject(resp);
        String token = state.optString("token", "");
        if (token.isEmpty()) throw new Exception("电脑没有返回配对令牌");
        JSONArray projects = state.optJSONArray("projects");
        JSONObject proj = state.optJSONObject("project");
        // Prefers the response's "project" when it has an id, then the first entry of "projects".
        // If neither gives an id, the code falls back to inbox with its fixed name, and an empty
        // name falls back to the id. For example, {"token":"t","projects":[{"id":"p1"}]} chooses
        // id "p1" named "p1".
        if ((proj == null || proj.optString("id", "").isEmpty()) && projects != null) {
            proj = projects.optJSONObject(0);
        }
        String pid = proj == null ? "" : proj.optString("id", "");
        String pname = proj == null ? "" : proj.optString("name", "");
        if (pid.isEmpty()) { pid = "inbox"; pname = "收件箱"; }
        if (pname.isEmpty()) pname = pid;
        if (projects == null) {
            // Callers save state.projects, so it always holds at least the chosen project.
            projects = new JSONArray().put(new JSONObject().put("id", pid).put("name", pname));
            state.put("projects", projects);
        }
        saveSession(ctx, base, token, dev, pid, pname);
        // Only non-https addresses are remembered as the failover address; pairing over https
        // leaves the previous one in place.
        if (!base.toLowerCase().startsWith("https://")) {
            prefs(ctx).edit().putString("lan_addr", base).apply();
        }
        return new PairResult(state, pname);
    }

    /** "192.168.3.38:18080" → "http://192.168.3.38:18080"；无法使用的输入返回 null。 */
    public static String normalizeAddress(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return null;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return null;
        }
        String scheme = "http";
        int sep = s.indexOf("://");
        if (sep >= 0) {
            scheme = s.substring(0, sep).toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            s = s.substring(sep + 3);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int k = s.indexOf(c);
            if (k >= 0 && k < end) end = k;
        }
        String auth = s.substring(0, end);
        String host, port = null;
        if (auth.startsWith("[")) {
            int rb = auth.indexOf(']');
            if (rb < 0) return null;
            host = auth.substring(1, rb);
            String rest = auth.substring(rb + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) return null;
                port = rest.substring(1);
            }
            if (!host.matches("[0-9A-Fa-f:.]+")) return null;
        } else {
            // Splitting at the last ':' means an unbracketed IPv6 address leaves colons in the
            // host, which the host check below rejects.
            int colon = auth.lastIndexOf(':');
            host = colon >= 0 ? auth.substring(0, colon) : auth;
            if (colon >= 0) port = auth.substring(colon + 1);
            if (!host.matches("[A-Za-z0-9._-]+")) return null;
        }
        if (port != null) {
            if (!port.matches("[0-9]{1,5}")) return null;
            int p = Integer.parseInt(port);
            if (p < 1 || p > 65535) return null;
        }
        // The authority is kept exactly as typed, host case included; only the scheme is
        // lowercased.
        return scheme + "://" + auth;
    }

    /** "http://1.2.3.4:18080" → "1.2.3.4:18080"。 */
    public static String hostOf(String base) {
        // Validates nothing: an input without "://" is only cut at its first '/'.
        if (base == null || base.isEmpty()) return "";
        String s = base;
        int sep = s.indexOf("://");
        if (sep >= 0) s = s.substring(sep + 3);
        int slash = s.indexOf('/');
        return slash >= 0 ? s.substring(0, slash) : s;
    }

    public static JSONArray hosts(Context ctx) { return array(str(ctx, "hosts")); }

    public static synchronized boolean switchHost(Context ctx, String base) {
        // Returns false without touching prefs when the address was never saved.
        JSONObject h = find(hosts(ctx), base);
        if (h == null) return false;
        String dev = h.optString("dev", "");
        // An entry without a device id takes the currently stored id, or a new one.
        if (dev.isEmpty()) dev = deviceId(ctx);
        JSONArray projects = h.optJSONArray("projects");
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putString("addr", base)
                .putString("token", h.optString("token", ""))
                .putString("dev", dev)
                .putString("proj", h.optString("proj", ""))
                .putString("proj_name", h.optString("proj_name", ""))
                .putString("projects", (projects == null ? new JSONArray() : projects).toString());
        // An https address removes lan_addr, so failover() returns "" instead of another
        // computer's LAN address.
        if (base.toLowerCase().startsWith("https://")) ed.remove("lan_addr");
        else ed.putString("lan_addr", base);
        ed.apply();
        return true;
    }

    public static synchronized void removeHost(Context ctx, String base) {
        if (base == null) return;
        JSONArray hs = hosts(ctx);
        // Walks backwards so removing an entry does not shift the indices still to be checked, and
        // every entry with that address goes.
        for (int i = hs.length() - 1; i >= 0; i--) {
            JSONObject o = hs.optJSONObject(i);
            if (o != null && base.equals(o.optString("base", ""))) hs.remove(i);
        }
        SharedPreferences.Editor ed = prefs(ctx).edit().putString("hosts", hs.toString());
        // Removing the current computer also drops its token, so calls go out without X-Token
        // while the address stays.
        if (base.equals(base(ctx))) ed.remove("token");
        ed.apply();
    }

    /** 退出登录：只清令牌，地址、设备 id、项目都保留。 */
    public static synchronized void clearSession(Context ctx) {
        SharedPreferences.Editor ed = prefs(ctx).edit().remove("token");
        JSONArray hs = hosts(ctx);
        JSONObject h = find(hs, base(ctx));
        if (h != null) {
            // Blanking the host entry's token as well keeps a later switchHost() from bringing the
            // session back.
            try { h.put("token", ""); } catch (Exception ignore) {}
            ed.putString("hosts", hs.toString());
        }
        ed.apply();
    }

    /** 备用地址：局域网地址与当前地址不同时返回它，否则 ""。 */
    public static String failover(Context ctx) {
        String lan = str(ctx, "lan_addr");
        if (lan.isEmpty() || lan.equals(base(ctx))) return "";
        return lan;
    }

    public static void saveCloud(Context ctx, String url, String exp) {
        // An empty url leaves the previous cached link and expiry unchanged.
        if (url == null || url.isEmpty()) return;
        prefs(ctx).edit().putString("cloud_url", url)
                .putString("cloud_exp", exp == null ? "" : exp).apply();
    }

    public static String cachedCloud(Context ctx) { return str(ctx, "cloud_url"); }

    public static String cachedCloudExpiry(Context ctx) { return str(ctx, "cloud_exp"); }

    private static JSONArray array(String s) {
        try {
            if (s == null || s.isEmpty()) return new JSONArray();
            return new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }

    private static JSONObject find(JSONArray hs, String base) {
        if (base == null) return null;
        for (int i = 0; i < hs.length(); i++) {
            JSONObject o = hs.optJSONObject(i);
            if (o != null && base.equals(o.optString("base", ""))) return o;
        }
        return null;
    }

    // ── 电脑端接口 ───────────────────────────────────────────

    public JSONObject cloudLive() throws Exception {
        return new JSONObject(text(call("GET", "/api/cloud/live", null, 15000)));
    }

    public JSONObject setSession(String pid) throws Exception {
        JSONObject body = new JSONObject();
        body.put("projectId", pid == null ? "" : pid);
        return new JSONObject(text(call("POST", "/api/session", body, 15000)));
    }

    public Bitmap preview(String pid, String path, int root, int max) throws Exception {
        // pid and path are percent-encoded; root and max go in as plain integers.
        byte[] data = call("GET", "/api/preview?projectId=" + enc(pid) + "&path=" + enc(path)
                + "&root=" + root + "&max=" + max, null, 30000);
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray returns null for bytes that are not an image, and that becomes an
        // exception.
        if (b == null) throw new Exception("预览图无法解码");
        return b;
    }

    public JSONArray files(String pid) throws Exception {
        JSONObject r = new JSONObject(text(call("GET", "/api/files?projectId=" + enc(pid), null, 20000)));
        JSONArray arr = r.optJSONArray("files");
        return arr == null ? new JSONArray() : arr;
    }

    public JSONObject latest() throws Exception {
        return new JSONObject(text(call("GET", "/api/app/latest", null, 15000)));
    }

    private byte[] call(String method, String path, JSONObject body, int readTimeout) throws Exception {
        String base = base(ctx);
        // Fails before any network access when no computer is paired.
        if (base.isEmpty()) throw new Exception("尚未配对电脑");
        byte[] data = body == null ? null : body.toString().getBytes("UTF-8");
        // Without a body, no Content-Type is set and nothing is written.
        return http(method, base + path, token(ctx), data, body == null ? null : "application/json", readTimeout);
    }

    private static String enc(String s) throws Exception {
        // %20 rather than "+", so servers that only percent-decode read spaces right.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
    }

    private static String text(byte[] b) throws Exception { return new String(b, "UTF-8"); }

    static byte[] http(String method, String urlStr, String token, byte[] body, String ctype,
                       int readTimeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", "MideDexApp/1.0");
            // An empty token leaves the header out, which pair() relies on.
            if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Token", token);
            if (body != null) {
                conn.setDoOutput(true);
                if (ctype != null) conn.setRequestProperty("Content-Type", ctype + "; charset=utf-8");
                // The body is sent with a fixed length equal to its byte count.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                try { os.write(body); } finally { os.close(); }
            }
            return reply(conn);
        } finally {
            // reply() has already read the whole stream by then, so disconnecting cannot cut the
            // response short.
            conn.disconnect();
        }
    }

    /** 读回应；HTTP 出错时抛出带服务端 detail 的异常。 */
    static byte[] reply(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // Codes of 400 and above are read from the error stream, which can be null; readAll() then
        // gives an empty body.
        byte[] resp = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        if (code >= 400) {
            String raw = text(resp).trim();
            String msg = raw;
            // {"detail":"bad code"} gives "bad code"; JSON without detail, or a non-JSON body,
            // gives the raw text, and an empty body gives, for example, "HTTP 503".
            try { msg = new JSONObject(raw).optString("detail", raw); } catch (Exception ignore) {}
            if (msg.isEmpty()) msg = "HTTP " + code;
            throw new Exception(msg);
        }
        return resp;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // A null stream counts as an empty body.
        if (in == null) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toByteArray();
        } finally {
            // The stream is closed whether or not reading fails, and a failure while closing is
            // ignored.
            try { in.close(); } catch (Exception ignore) {}
        }
    }
}
