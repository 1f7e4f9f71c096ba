/*
 * Keeps an ordered, persisted list of upload jobs as JSON objects and works through them one at a
 * time on a background thread. Each file goes to the paired computer in 1 MB chunks, or through
 * CloudUploader when no computer is paired or the computer can't be reached. The enqueue methods
 * build a job, append it under the items lock, write the whole list to upload_queue.json and call
 * kick. The worker takes the first job and calls uploadOne. On success it removes the job; on
 * failure it counts a try and sleeps. The session id, offset, tried flags and cached path are
 * saved as the upload progresses, so after a restart a job resumes from the byte count the server
 * reports.
 */
package com.midedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MideDex 上传队列。
 *
 * 设计：
 *   - 持久化 upload_queue.json（files/），进程重启后未完成任务可恢复续传。
 *   - 单线程后台 worker，串行上传；kick() 唤醒。
 *   - 分块上传 init/chunk/complete + 断点：重启后 status 取已收字节数继续。
 *   - 单文件失败→留在队列重试（线性退避，上限 60 秒）；认证类错误停闸。
 *   - 上传进度经 KeepAliveService.updateText 显示。
 *
 * 队列项 JSON 字段：
 *   id        任务 id（uuid 前 12 位）
 *   uri        原始 content Uri 字符串
 *   path       本地已落地文件绝对路径（入队文件、或 uri 已拷贝到缓存后填）
 *   name       文件名
 *   projectId  目标项目
 *   tries     已重试次数
 *   uploadId  已 init 的上传 id（断点续传用）；为空表示未 init
 *   offset    下一块起始偏移
 *   size      文件总大小
 *   ts       入队时间
 */
public class UploadQueue {

    private static final String TAG = "MideDexQ";
    private static final String QFILE = "upload_queue.json";
    /**
     * Each PUT body holds at most this many bytes and the last piece is shorter. For example, a
     * 2.5 MB file goes as 1 MB, 1 MB and 0.5 MB at offsets 0, 1048576 and 2097152.
     */
    private static final int CHUNK = 1024 * 1024;          // 1MB 一块
    /**
     * A job is dropped on its 8th counted failure. The sleeps after failures 1 to 7 are 2, 4, … 14
     * s, which adds up to 56 s before the drop.
     */
    private static final int MAX_TRIES = 8;                // 单文件最多重试次数

    /**
     * Process-wide instance, created lazily by get.
     */
    private static UploadQueue inst;

    private final Context ctx;
    /**
     * Queue contents in order. Every read or write of the array holds the array's own monitor,
     * separate from the monitor on this object used by load, save and kick.
     */
    private final JSONArray items = new JSONArray();
    /**
     * Volatile so that isBusy, called from other threads, sees the worker's updates.
     */
    private volatile boolean busy = false;
    /**
     * Guarded by this object's monitor, both in kick and in loop's empty-queue check.
     */
    private Thread worker;
    /**
     * Message of the last failure, or empty after a success.
     */
    private String lastError = "";

    /**
     * Keeps the application context, so the singleton doesn't hold on to an activity. The first
     * call restores the saved queue and starts the worker.
     */
    public static synchronized UploadQueue get(Context c) {
        if (inst == null) inst = new UploadQueue(c.getApplicationContext());
        return inst;
    }

    private UploadQueue(Context c) {
        this.ctx = c;
        // The queue is loaded before kick so the new worker sees the restored jobs.
        load();
        kick();   // 启动即把残留任务接着传
    }

    private SharedPreferences prefs() { return ctx.getSharedPreferences("midedex", Context.MODE_PRIVATE); }
    private File qfile() { return new File(ctx.getFilesDir(), QFILE); }

    /**
     * The file is parsed before anything is cleared, so a parse error is only logged and leaves
     * the in-memory queue as it was. A missing file leaves the queue empty.
     */
    private synchronized void load() {
        try {
            File f = qfile();
            if (!f.isFile()) return;
            String s = readText(f);
            JSONArray arr = new JSONArray(s);
            synchronized (items) {
                while (items.length() > 0) items.remove(0);
                for (int i = 0; i < arr.length(); i++) items.put(arr.get(i));
            }
        } catch (Exception e) {
            Log.w(TAG, "读取上传队列失败: " + e);
        }
    }

    /**
     * Copies the list under the items lock and writes the file outside that lock, so enqueue
     * callers aren't blocked by file I/O. The lock on this object keeps writers from overlapping.
     * A failed write is only logged, and the in-memory queue stays as it is.
     */
    private synchronized void save() {
        try {
            JSONArray out = new JSONArray();
            synchronized (items) {
                for (int i = 0; i < items.length(); i++) out.put(items.get(i));
            }
            // AtomicFile writes a new file and renames it over the old one, so a process killed
            // mid-write leaves the previous queue whole.
            AtomicFile af = new AtomicFile(qfile());
            FileOutputStream fos = af.startWrite();
            try { fos.write(out.toString().getBytes("UTF-8")); af.finishWrite(fos); }
            catch (Exception e) { af.failWrite(fos); throw e; }
        } catch (Exception e) {
            Log.w(TAG, "保存上传队列失败: " + e);
        }
    }

    /** 入队（持久化）。uri 为分享/选图来源。 */
    public void enqueueUri(final Uri uri, final String name, final String projectId) {
        try {
            JSONObject o = new JSONObject();
            // The first 12 hex characters of a random UUID. This id is also the cache file name in
            // materialize and the key used by remove.
            o.put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            o.put("uri", uri.toString());
            o.put("name", name == null ? "" : name);
            o.put("projectId", (projectId == null || projectId.isEmpty()) ? "inbox" : projectId);
            o.put("tries", 0);
            o.put("offset", 0);
            // Returns -1 when the provider reports no size. The upload itself uses the length of
            // the local copy.
            o.put("size", sizeOf(uri));
            putGeo(o, name);   // 入队时快照位置，重试时不变
            o.put("note", prefs().getString("note_text", ""));
            o.put("ts", System.currentTimeMillis());
            synchronized (items) { items.put(o); }
            save();
            kick();
        } catch (Exception e) {
            Log.w(TAG, "入队失败: " + e);
        }
    }

    /** 入队本地已落地文件。 */
    public void enqueueFile(final File f, final String projectId) {
        if (f == null || !f.isFile()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            o.put("path", f.getAbsolutePath());
            o.put("name", f.getName());
            o.put("projectId", (projectId == null || projectId.isEmpty()) ? "inbox" : projectId);
            o.put("tries", 0);
            o.put("offset", 0);
            o.put("size", f.length());
            putGeo(o, f.getName());   // 入队时快照位置，重试时不变
            o.put("note", prefs().getString("note_text", ""));
            o.put("ts", System.currentTimeMillis());
            synchronized (items) { items.put(o); }
            save();
            kick();
        } catch (Exception e) {
            Log.w(TAG, "入队失败: " + e);
        }
    }

    /**
     * Includes the job currently uploading, because a job stays queued until it is removed.
     */
    public int pending() {
        synchronized (items) { return items.length(); }
    }

    /** 队列快照。 */
    public JSONArray snapshot() {
        JSONArray out = new JSONArray();
        synchronized (items) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) out.put(o);
            }
        }
        return out;
    }

    public boolean isBusy() { return busy; }
    public String lastError() { return lastError; }

    /** 唤醒 worker（幂等）。 */
    public synchronized void kick() {
        Thread w = worker;
        // There is one worker at a time. loop() exits when the queue is empty, and the next kick
        // starts a new thread: loop() clears worker under this lock as it finds the queue empty.
        if (w != null && w.isAlive()) return;
        worker = new Thread(new Runnable() { public void run() { loop(); } }, "midedex-upload");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Skips entries that aren't objects. It returns the queued object itself, so the worker's put
     * calls change the stored job.
     */
    private JSONObject first() {
        synchronized (items) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) return o;
            }
            return null;
        }
    }

    /**
     * Walks backwards so that a removal doesn't shift entries not yet visited. It removes every
     * entry with that id, then saves.
     */
    private void remove(String id) {
        synchronized (items) {
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject o = items.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) items.remove(i);
            }
        }
        save();
    }

    private void loop() {
        busy = true;
        try {
            while (true) {
                JSONObject job;
                // Checking for a job and clearing worker happen under the same lock kick uses.
                // Enqueue adds the item before calling kick, so either this check finds the item
                // or kick sees no worker and starts a new one.
                synchronized (this) { job = first(); if (job == null) worker = null; }
                if (job == null) break;
                String id = job.optString("id");
                boolean ok = false;
                try {
                    ok = uploadOne(job);
                } catch (AuthException ae) {
                    // The job stays queued and its try count is unchanged. The next kick starts a
                    // new thread because this one will no longer be alive.
                    lastError = ae.getMessage();
                    KeepAliveService.updateText(ctx, "上传暂停：" + lastError);
                    break;   // 认证失败整队停闸
                } catch (CloudFatal cf) {
                    // 云投递终态失败（投递单/过期/失效/限额/签名） → 丢弃任务，免阻塞后队
                    lastError = cf.getMessage();
                    // A terminal cloud error drops the job at once, without counting a try.
                    remove(id);
                    cleanup(job);
                    KeepAliveService.updateText(ctx, lastError);
                    continue;
                } catch (Exception e) {
                    // Any other exception leaves ok false, so it counts as a retryable failure.
                    lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                if (ok) {
                    lastError = "";
                    remove(id);   // 成功：出队
                } else {
                    // 失败：留队重试（线性退避），达上限才丢弃
                    int tries = job.optInt("tries", 0) + 1;
                    try { job.put("tries", tries); } catch (Exception ignore) {}
                    save();
                    if (tries >= MAX_TRIES) {
                        lastError = "上传失败（已重试 " + tries + " 次）：" + lastError;
                        remove(id);
                        cleanup(job);
                        KeepAliveService.updateText(ctx, lastError);
                    } else {
                        // Example: after the third failure the worker waits min(60000, 6000) =
                        // 6000 ms.
                        long wait = Math.min(60000L, 2000L * tries);
                        KeepAliveService.updateText(ctx, "上传重试中（第 " + tries + " 次）：" + lastError);
                        // An interrupt ends the loop and leaves the job queued.
                        try { Thread.sleep(wait); } catch (InterruptedException ie) { break; }
                    }
                }
            }
        } finally {
            busy = false;
            // 队列空回常规保活文案
            if (pending() == 0) KeepAliveService.updateText(ctx, ctx.getString(R.string.notif_text));
        }
    }

    // ── 单文件上传（返回 true=成功出队；false=失败留队重试）────────────
    private boolean uploadOne(JSONObject job) throws Exception {
        SharedPreferences sp = prefs();
        String base = sp.getString("up_base", "");
        if (base == null || base.isEmpty()) base = sp.getString("addr", "");
        String token = ApiClient.token(ctx);
        boolean paired = base != null && !base.isEmpty() && token != null && !token.isEmpty();
        boolean clouded = CloudUploader.available(ctx);
        // With neither route available, AuthException stops the whole queue.
        if (!paired && !clouded) throw new AuthException("尚未配对电脑");
        File f = materialize(job);
        if (f == null || !f.isFile()) { return true; /* 文件已失，丢弃 */ }
        if (f.length() <= 0) { return true; /* 空文件无意义，丢弃 */ }
        String name = job.optString("name", "");
        if (name.isEmpty()) name = f.getName();
        // 未配对 → 直走云投
        if (!paired) return uploadViaCloud(job, f, name);
        try {
            return uploadToPc(job, f, name, base, token);
        } catch (Exception pe) {
            // 不可达 → 试备用地址（每任务一次）
            if (isConnError(pe) && !job.optBoolean("relayTried")) {
                String fb = ApiClient.failover(ctx);
                // An empty failover address, or one equal to base, skips to the cloud check.
                if (!fb.isEmpty() && !fb.equals(base)) {
                    job.put("relayTried", true); save();
                    return uploadToPc(job, f, name, fb, token);
                }
            }
            // 电脑仍不可达 → 云投降级（每任务一次）
            if (isConnError(pe) && clouded && !job.optBoolean("cloudTried")) {
                job.put("cloudTried", true); save();
                return uploadViaCloud(job, f, name);
            }
            // Rethrowing lets loop count a try and back off.
            throw pe;
        }
    }

    // 电脑分块直传（断点续传）
    private boolean uploadToPc(JSONObject job, File f, String name, String base, String token) throws Exception {
        long total = f.length();
        String projectId = job.optString("projectId", "inbox");
        String uploadId = job.optString("uploadId", "");
        long offset = job.optLong("offset", 0L);

        // ── 直连先试一次（每任务一次，失败降级下方 init/chunk） ─
        if (!job.optBoolean("p2pTried", false)) {
            job.put("p2pTried", true);   // persist before trial so we never retry it within this job
            save();
            // If the direct transfer returns false, the method falls through to the chunked
            // protocol.
            if (P2PUploader.tryUpload(ctx, base, token, f, name, projectId,
                    job.optLong("ts", System.currentTimeMillis()), prefs().getString("dev", ""))) {
                // 直连直传成功 → 跳过 init/chunk/complete，直接出队成功
                cleanup(job);
                return true;
            }
        }

        // 已有 uploadId：先问 status 看传到哪了；会话不存在则重新 init
        if (!uploadId.isEmpty()) {
            long recv = status(base, token, uploadId);
            // A negative count means the session is gone (404), so the upload restarts with a
            // fresh init. Otherwise the server's count wins over the local offset. For example,
            // local 3145728 but server 2097152 resends from 2 MB, and a count above the file size
            // is clamped to the total.
            if (recv < 0) { uploadId = ""; offset = 0; }
            else offset = Math.min(recv, total);
        }
        if (uploadId.isEmpty()) {
            // The new uploadId is saved before any chunk is sent, so after a restart the job asks
            // status instead of calling init again.
            JSONObject initResp = init(base, token, name, total, projectId, job);
            uploadId = initResp.optString("uploadId", "");
            if (uploadId.isEmpty()) throw new Exception("初始化上传失败");
            job.put("uploadId", uploadId);
            job.put("offset", 0);
            job.put("name", name);
            save();
            offset = 0;
        }

        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(offset);
            byte[] buf = new byte[CHUNK];
            while (offset < total) {
                int n = raf.read(buf);
                if (n <= 0) break;
                // Only the short final read is copied. Full reads send buf itself, which is safe
                // because putChunk returns before the buffer is filled again.
                byte[] piece = (n == buf.length) ? buf : Arrays.copyOf(buf, n);
                putChunk(base, token, uploadId, offset, piece);
                offset += n;
                // The offset is saved after each chunk the server has accepted.
                job.put("offset", offset);
                save();
                // Example: a 2621440-byte file after the first chunk shows 1048576*100/2621440 =
                // 40%.
                int pct = (int) (offset * 100 / Math.max(total, 1));
                KeepAliveService.updateText(ctx, "正在上传 " + name + " " + pct + "%");
            }
        } finally {
            try { raf.close(); } catch (Exception ignore) {}
        }

        // complete gets the longest read timeout, 120 s.
        complete(base, token, uploadId);
        cleanup(job);
        return true;   // 成功出队
    }

    // 云端中转投递
    private boolean uploadViaCloud(JSONObject job, File f, String name) throws Exception {
        KeepAliveService.updateText(ctx, "电脑不在线，正在云投递 " + name);
        try {
            CloudUploader.upload(ctx, f, name, new CloudUploader.Listener() {
                @Override public void onProgress(int percent) {
                    KeepAliveService.updateText(ctx, "云投递 " + name + " " + percent + "%");
                }
            });
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            // 投递单/签名/限额类错误重试无意义 → 丢弃避免阻塞
            if (msg.contains("投递单") || msg.contains("过期") || msg.contains("失效")
                    || msg.contains("限额") || msg.contains("签名")) {
                throw new CloudFatal("云投递失败：" + msg);
            }
            throw new Exception("云投递失败：" + msg);
        }
        cleanup(job);
        KeepAliveService.updateText(ctx, "已云投递：" + name + "（电脑开机后自动取回）");
        return true;
    }

    // 网络不可达类错误（沿 cause 链查找）才值得换地址或降级走云投
    private static boolean isConnError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ConnectException
                    || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException
                    || t instanceof SocketException) return true;
        }
        return false;
    }

    // uri → 缓存文件（分块需 RandomAccessFile）；已是 path 则直接用
    private File materialize(JSONObject job) throws Exception {
        String path = job.optString("path", "");
        if (!path.isEmpty()) {
            File f = new File(path);
            if (f.isFile()) return f;
        }
        String us = job.optString("uri", "");
        if (us.isEmpty()) return null;
        Uri u = Uri.parse(us);
        File dir = new File(ctx.getCacheDir(), "upq");
        if (!dir.exists()) dir.mkdirs();
        String nm = job.optString("name", "");
        int dot = nm.lastIndexOf('.');
        // Examples: "IMG_1.jpg" gives ".jpg", while ".hidden" (dot at 0) and "a." (trailing dot)
        // give no extension.
        String ext = (dot > 0 && dot < nm.length() - 1) ? nm.substring(dot) : "";
        // The file is named after the job id, so copying again for the same job overwrites the
        // same file.
        File out = new File(dir, job.optString("id", "x") + ext);
        InputStream in = ctx.getContentResolver().openInputStream(u);
        if (in == null) return null;
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] b = new byte[64 * 1024];
            int n;
            while ((n = in.read(b)) > 0) fos.write(b, 0, n);
        } finally {
            try { in.close(); } catch (Exception ignore) {}
            try { fos.close(); } catch (Exception ignore) {}
        }
        job.put("path", out.getAbsolutePath());
        save();
        return out;
    }

    private void cleanup(JSONObject job) {
        // The path must begin with the cache dir's absolute path. Files enqueued from elsewhere
        // are left alone.
        try {   // 仅删缓存目录下的文件，不删入队的本地文件
            String path = job.optString("path", "");
            if (path.isEmpty()) return;
            File f = new File(path);
            String root = ctx.getCacheDir().getAbsolutePath();
            if (f.getAbsolutePath().startsWith(root)) f.delete();
        } catch (Exception ignore) {}
    }

    // ── PC 上传协议（带 X-Token）───────────────────────────────
    private JSONObject init(String base, String token, String name, long size, String projectId, JSONObject job) throws Exception {
        JSONObject body = new JSONObject();
        body.put("filename", name);
        body.put("size", size);
        body.put("sha256", "");
        body.put("mtime", job.optLong("ts", System.currentTimeMillis()));
        body.put("deviceId", prefs().getString("dev", ""));
        body.put("projectId", projectId);
        body.put("subdir", "");
        body.put("batchId", "");
        body.put("note", job.optString("note", ""));
        body.put("lat", job.optDouble("lat", 0.0));
        body.put("lng", job.optDouble("lng", 0.0));
        body.put("place", job.optString("place", ""));
        body.put("noWm", prefs().getBoolean("simple_mode", false));
        String resp = request("POST", base + "/api/upload/init", token, body.toString().getBytes("UTF-8"), "application/json", 20000);
        return new JSONObject(resp);
    }

    // 返回已收字节数；会话不存在（404）返回 -1
    private long status(String base, String token, String uploadId) throws Exception {
        try {
            String resp = request("GET", base + "/api/upload/status?uploadId=" + URLEncoder.encode(uploadId, "UTF-8"),
                    token, null, null, 15000);
            JSONObject o = new JSONObject(resp);
            return o.optLong("received", 0);
        } catch (HttpError he) {
            if (he.code != 404) throw he;
            return -1;
        }
    }

    /**
     * The byte position is sent in the query string, so each chunk says where it belongs.
     */
    private void putChunk(String base, String token, String uploadId, long offset, byte[] data) throws Exception {
        request("PUT", base + "/api/upload/chunk?uploadId=" + URLEncoder.encode(uploadId, "UTF-8") + "&offset=" + offset,
                token, data, "application/octet-stream", 60000);
    }

    private void complete(String base, String token, String uploadId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("uploadId", uploadId);
        body.put("sha256", "");
        request("POST", base + "/api/upload/complete", token, body.toString().getBytes("UTF-8"), "application/json", 120000);
    }

    /**
     * Uses an 8 s connect timeout and a per-call read timeout, and sends X-Token only when it
     * isn't empty. A status of 400 or above reads the error stream and uses its JSON "detail" if
     * there is one. A 401 or 403 whose message names pairing, credential or token becomes
     * AuthException, which stops the queue. Any other error becomes HttpError, which is retried.
     */
    private String request(String method, String urlStr, String token, byte[] body, String ctype, int readTimeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", "MideDexApp/1.0");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Token", token);
            if (body != null) {
                conn.setDoOutput(true);
                if (ctype != null) conn.setRequestProperty("Content-Type", ctype);
                // Fixed-length streaming sends the body with a known Content-Length.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                try { os.write(body); } finally { os.close(); }
            }
            int code = conn.getResponseCode();
            String resp = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code >= 400) {
                String msg = resp;
                try { msg = new JSONObject(resp).optString("detail", resp); } catch (Exception ignore) {}
                if ((code == 401 || code == 403) && (msg.contains("未配对") || msg.contains("凭证") || msg.contains("令牌"))) {
                    throw new AuthException(msg);
                }
                throw new HttpError(code, msg);
            }
            return resp;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns "" for a null stream or on a read error instead of throwing, decodes as UTF-8 and
     * always closes the stream.
     */
    private static String readStream(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            try { in.close(); } catch (Exception ignore) {}
        }
    }

    private static String readText(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        try { return readStream(fis); } finally { try { fis.close(); } catch (Exception ignore) {} }
    }

    /** 入队时给图片快照 GPS，并记录地址文本。 */
    private void putGeo(JSONObject job, String name) {
        try {
            double lat = 0, lng = 0;
            if (isImageName(name)) {
                double[] c = LocationHelper.current(ctx);
                if (c != null && c.length == 2) { lat = c[0]; lng = c[1]; }
            }
            job.put("lat", lat);
            job.put("lng", lng);
            job.put("place", prefs().getString("place_text", ""));
        } catch (Exception ignore) {
        }
    }

    /**
     * Compares lower-cased suffixes. A null name counts as not an image.
     */
    private static boolean isImageName(String name) {
        String n = name == null ? "" : name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".gif") || n.endsWith(".webp") || n.endsWith(".bmp")
                || n.endsWith(".heic") || n.endsWith(".heif")
                || n.endsWith(".tif") || n.endsWith(".tiff");
    }

    /**
     * Returns -1 when the provider has no size, the query fails or the value is null.
     */
    private long sizeOf(Uri uri) {
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(uri, new String[]{ android.provider.OpenableColumns.SIZE }, null, null, null);
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
        } catch (Exception ignore) {
        } finally {
            if (cur != null) { try { cur.close(); } catch (Exception ignore) {} }
        }
        return -1;
    }

    /** 从 content Uri 取文件名（显示名/末段 → share_时间戳.jpg）。 */
    public static String displayName(Context c, Uri uri) {
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(uri,
                new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                String n = cur.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignore) {
        } finally {
            if (cur != null) { try { cur.close(); } catch (Exception ignore) {} }
        }
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : ("share_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Makes loop stop the whole queue without counting a try.
     */
    static class AuthException extends Exception {
        AuthException(String m) { super(m); }
    }

    // 云投递终态失败：重试无意义，丢弃任务防阻塞后队
    static class CloudFatal extends Exception {
        CloudFatal(String m) { super(m); }
    }

    /**
     * Keeps the HTTP status, so status can turn a 404 into -1.
     */
    static class HttpError extends Exception {
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }
}
