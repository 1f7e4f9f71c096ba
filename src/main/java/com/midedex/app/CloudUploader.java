package com.midedex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 云投递：电脑不在线时，用缓存的投递链接把文件先签名、再 PUT 到云端，
 * 成功后记入 CloudOutbox。
 */
public final class CloudUploader {

    public interface Listener { void onProgress(int percent); }

    private CloudUploader() {}

    public static boolean available(Context ctx) {
        return !CloudLink.dropId(ApiClient.cachedCloud(ctx)).isEmpty();
    }

    /** 同步上传（后台线程调）。失败抛出带服务端 detail 的异常。 */
    public static void upload(Context ctx, File f, String name, Listener l) throws Exception {
        String link = ApiClient.cachedCloud(ctx);
        String drop = CloudLink.dropId(link);
        String fn = CloudLink.fnBase(link);
        if (drop.isEmpty() || fn.isEmpty()) throw new Exception("没有可用的云投递单");
        long size = f.length();

        JSONObject body = new JSONObject();
        body.put("id", drop);
        body.put("name", name);
        body.put("size", size);
        JSONObject sign = new JSONObject(new String(ApiClient.http("POST", fn + "/sign", "",
                body.toString().getBytes("UTF-8"), "application/json", 20000), "UTF-8"));
        String url = sign.optString("url", "");
        String key = sign.optString("key", "");
        if (url.isEmpty()) throw new Exception("云端没有返回上传地址");

        put(url, f, size, l);
        CloudOutbox.add(ctx, name, size, drop, key, fn);
    }

    private static void put(String urlStr, File f, long size, Listener l) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("User-Agent", "MideDexApp/1.0");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(size);
            if (l != null) l.onProgress(0);
            FileInputStream in = new FileInputStream(f);
            try {
                OutputStream os = conn.getOutputStream();
                try {
                    byte[] buf = new byte[64 * 1024];
                    long sent = 0;
                    int last = 0, n;
                    while (sent < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - sent))) > 0) {
                        os.write(buf, 0, n);
                        sent += n;
                        int pct = (int) (sent * 100 / Math.max(size, 1));
                        // Only whole-percent steps are reported, so the notification is not flooded.
                        if (pct != last && l != null) l.onProgress(pct);
                        last = pct;
                    }
                } finally {
                    os.close();
                }
            } catch (IOException we) {
                // The store may refuse (bad signature, size) before taking the whole body: its
                // detail is worth more than the broken pipe.
                int code;
                try { code = conn.getResponseCode(); } catch (Exception x) { throw we; }
                if (code >= 400) ApiClient.reply(conn);
                throw we;
            } finally {
                try { in.close(); } catch (Exception ignore) {}
            }
            ApiClient.reply(conn);
        } finally {
            conn.disconnect();
        }
    }
}
