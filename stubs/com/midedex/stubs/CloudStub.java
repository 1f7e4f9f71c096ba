// Stands in for the cloud drop store: accepts files for drops issued by the computer (ComputerStub)
// after checking the drop's HMAC, its expiry, the per-drop quota and the signed upload URL.
// A stand-in for local runs and tests.
package com.midedex.stubs;

import com.midedex.stubs.ComputerStub.Fail;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudStub {
    private static final long SIGN_TTL = 600;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data;
    private final String secret;
    private final long quota;

    private CloudStub(int port, File data, String secret, long quota) throws IOException {
        this.data = data;
        this.secret = secret == null || secret.isEmpty() ? "dev-secret" : secret;
        this.quota = quota;
        data.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudStub start(int port, File data, String secret, long quota) {
        try {
            return new CloudStub(port, data, secret, quota);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Map<String, String> f = ComputerStub.flags(args);
        CloudStub s = start(Integer.parseInt(f.getOrDefault("port", "18090")), new File(f.getOrDefault("data", "cloud-data")),
                f.get("secret"), Long.parseLong(f.getOrDefault("quota", "104857600")));
        System.out.println("cloud drop store http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            Map<String, String> q = ComputerStub.query(ex.getRequestURI().getRawQuery());
            if (path.equals("/drop.html") && m.equals("GET")) {
                ComputerStub.send(ex, 200, "text/html; charset=utf-8", PAGE.getBytes(UTF_8));
            } else if (path.equals("/fn/sign") && m.equals("POST")) {
                ComputerStub.sendJson(ex, sign(ex, ComputerStub.json(ComputerStub.readAll(ex.getRequestBody()))));
            } else if (path.equals("/fn/put") && m.equals("PUT")) {
                ComputerStub.sendJson(ex, put(q, ex.getRequestBody()));
            } else {
                throw new Fail(404, "接口不存在");
            }
        } catch (Exception e) {
            // the client may still be sending; read the rest before answering
            try { ComputerStub.readAll(ex.getRequestBody()); } catch (IOException ignore) {}
            ComputerStub.fail(ex, e instanceof Fail ? (Fail) e : new Fail(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JSONObject sign(HttpExchange ex, JSONObject in) throws Exception {
        String drop = in.optString("id");
        if (!drop.matches("[0-9a-f]{8}-\\d{1,18}-[0-9a-f]{16}")) throw new Fail(403, "投递单无效");
        int a = drop.indexOf('-'), b = drop.lastIndexOf('-');
        if (!same(drop.substring(b + 1), ComputerStub.hmac(secret, drop.substring(0, b)).substring(0, 16))) {
            throw new Fail(403, "投递单无效");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Long.parseLong(drop.substring(a + 1, b)) < now) throw new Fail(403, "投递单已过期");
        long size = in.optLong("size", -1);
        if (size < 0) throw new Fail(400, "大小无效");
        if (used(new File(data, drop)) + size > quota) throw new Fail(413, "超出投递限额");
        String name = in.optString("name").replaceAll("[^\\p{L}\\p{N}._-]", "_").replaceAll("^\\.+", "");
        if (name.length() > 100) name = name.substring(name.length() - 100);
        String key = drop + "/" + ComputerStub.hex(4) + "-" + (name.isEmpty() ? "file" : name);
        long e = now + SIGN_TTL;
        String s = ComputerStub.hmac(secret, key + "|" + size + "|" + e).substring(0, 32);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        return new JSONObject().put("key", key).put("url", "http://" + host + "/fn/put?key=" + ComputerStub.enc(key)
                + "&size=" + size + "&exp=" + e + "&sig=" + s);
    }

    private JSONObject put(Map<String, String> q, InputStream body) throws Exception {
        String key = q.getOrDefault("key", ""), size = q.getOrDefault("size", ""), exp = q.getOrDefault("exp", "");
        if (!same(q.getOrDefault("sig", ""), ComputerStub.hmac(secret, key + "|" + size + "|" + exp).substring(0, 32))) {
            throw new Fail(403, "签名无效");
        }
        if (Long.parseLong(exp) < System.currentTimeMillis() / 1000) throw new Fail(403, "签名已过期");
        long want = Long.parseLong(size), got = 0;
        File dest = new File(data, key), tmp = new File(data, key + ".part");
        tmp.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buf = new byte[65536];
            for (int n; (n = body.read(buf)) > 0 && got <= want; got += n) out.write(buf, 0, n);
        } finally {
            out.close();
        }
        if (got != want) {
            tmp.delete();
            throw new Fail(400, "大小不符");
        }
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new JSONObject().put("ok", true).put("key", key);
    }

    private static long used(File dir) {
        long n = 0;
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) n += k.length();
        return n;
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(UTF_8), b.getBytes(UTF_8));
    }

    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>即巢 云投递</title></head><body>"
            + "<h1>即巢 云投递</h1><p>选择文件发送，电脑开机后会自动取回。</p>"
            + "<input type=\"file\" id=\"file\" multiple> <button onclick=\"go()\">发送</button><p id=\"msg\"></p>"
            + "<script>var q=new URLSearchParams(location.search),id=q.get('id'),fn=(q.get('f')||'/fn').replace(/\\/+$/,'');"
            + "async function go(){var msg=document.getElementById('msg');"
            + "for(var f of document.getElementById('file').files){msg.textContent='正在发送 '+f.name;"
            + "var r=await fetch(fn+'/sign',{method:'POST',headers:{'Content-Type':'application/json'},"
            + "body:JSON.stringify({id:id,name:f.name,size:f.size})}),j=await r.json();"
            + "if(r.ok){r=await fetch(j.url,{method:'PUT',body:f});j=await r.json();}"
            + "if(!r.ok){msg.textContent=f.name+' 发送失败：'+j.detail;return;}}msg.textContent='已发送';}</script>"
            + "</body></html>";
}
