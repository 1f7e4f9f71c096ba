package com.midedex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import com.midedex.stubs.ComputerStub;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Upload jobs (GUIDE 14-16). */
@Config(shadows = UploadTest.Notes.class)
public class UploadTest extends AppCase {
    /** Keeps every text the notification showed, since progress is overwritten at once. */
    @Implements(NotificationManager.class)
    public static class Notes extends ShadowNotificationManager {
        static final List<String> seen = new CopyOnWriteArrayList<>();

        @Implementation @Override protected void notify(String tag, int id, Notification n) {
            seen.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            super.notify(tag, id, n);
        }
    }

    @Before public void clearNotes() { Notes.seen.clear(); }

    @Test public void queuedFilesReachTheProjectWithProgressAndPlace() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.location(31.2, 121.5);
        pair();
        start();
        File a = file("a.jpg", 300000), b = file("b.bin", 2621440);
        UploadQueue.get(host.app).enqueueFile(a, "site");
        UploadQueue.get(host.app).enqueueFile(b, "site");
        String idle = host.app.getString(R.string.notif_text);
        until("both stored, then idle", () -> stored("site", "b.bin").isFile() && idle.equals(last()), 20000);
        same(a, stored("site", "a.jpg"));
        same(b, stored("site", "b.bin"));
        assertTrue(Notes.seen.toString(), Notes.seen.contains("正在上传 b.bin 40%"));
        JSONObject line = new JSONObject(Files.readAllLines(new File(pcData, "uploads.log").toPath()).get(0));
        assertEquals("a.jpg", line.getString("name"));
        assertEquals(31.2, line.getDouble("lat"), 1e-9);
        assertEquals(121.5, line.getDouble("lng"), 1e-9);
    }

    @Test public void resumesFromStatusAndStartsAgainAfter404() throws Exception {
        pair();
        File r = file("r.bin", 1572864), g = file("g.bin", 200000);
        String id = new JSONObject(call("POST", "/api/upload/init", new JSONObject().put("filename", "r.bin")
                .put("size", r.length()).put("projectId", "site").toString().getBytes(UTF_8))).getString("uploadId");
        call("PUT", "/api/upload/chunk?uploadId=" + id + "&offset=0", Arrays.copyOf(Files.readAllBytes(r.toPath()), 1 << 20));
        persist(job(r, "uploadId", id), job(g, "uploadId", "gone"));
        start();
        until("both stored", () -> stored("site", "g.bin").isFile(), 15000);
        same(r, stored("site", "r.bin"));
        same(g, stored("site", "g.bin"));
        assertFalse("the recorded session was not resumed", new File(pcData, ".parts/" + id + ".part").exists());
    }

    @Test public void unknownTokenPausesAndTheEighthFailureDrops() throws Exception {
        ApiClient.saveSession(host.app, base(), "unknown", "dev1", "site", "工地A");
        persist(job(file("t.bin", 1000), "projectId", "nosuch", "tries", 7));
        start();
        UploadQueue q = UploadQueue.get(host.app);
        see("上传暂停：未配对或令牌无效", 10000);
        assertEquals(1, q.pending());
        assertTrue(q.lastError(), q.lastError().contains("令牌"));
        pair();
        until("dropped at a later poll", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return Notes.seen.contains("上传失败（已重试 8 次）：项目不存在");
        }, 10000);
        assertEquals(0, q.pending());
    }

    @Test public void unreachableComputerTriesBackupAddressThenCloud() throws Exception {
        cacheLink(base());
        prefs().edit().putString("addr", "http://127.0.0.1:1").commit();
        start();
        UploadQueue q = UploadQueue.get(host.app);
        q.enqueueFile(file("a.bin", 5000), "site");
        until("stored through the backup address", () -> stored("site", "a.bin").isFile(), 15000);
        prefs().edit().putString("lan_addr", "http://127.0.0.1:2").commit();
        File c = file("c.bin", 5000);
        q.enqueueFile(c, "site");
        until("sent to the cloud", () -> CloudOutbox.count(host.app) == 1 && q.pending() == 0, 20000);
        assertTrue(Notes.seen.toString(), Notes.seen.stream().anyMatch(s -> s.startsWith("上传重试中（第 1 次）")));
        same(c, new File(cloudData, CloudOutbox.load(host.app).getJSONObject(0).getString("key")));
    }

    @Test public void albumBackupQueuesOnlyPhotosAddedAfterSwitchingOn() throws Exception {
        shadowOf(host.app).grantPermissions(AlbumBackup.neededPerms());
        pair();
        host.media.add(png("old.png", 8, 8));
        start();
        AlbumBackup.setEnabled(host.app, true);
        see("相册自动备份已就绪", 10000);
        assertEquals(0, UploadQueue.get(host.app).pending());
        host.media.add(png("new.png", 8, 8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until("new photo uploaded", () -> stored("inbox", "new.png").isFile(), 15000);
        assertFalse(stored("inbox", "old.png").exists());
    }

    @Test public void unpairedPhoneDropsToCloudAndHistoryShowsIt() throws Exception {
        String link = cacheLink(base());
        ApiClient.clearSession(host.app);
        start();
        File f = file("d.bin", 70000);
        UploadQueue.get(host.app).enqueueFile(f, "site");
        until("recorded", () -> CloudOutbox.count(host.app) == 1, 15000);
        JSONObject o = CloudOutbox.load(host.app).getJSONObject(0);
        assertEquals("d.bin", o.getString("name"));
        assertEquals(70000, o.getLong("size"));
        assertEquals(CloudLink.dropId(link), o.getString("drop"));
        assertEquals(cloudBase() + "/fn", o.getString("fn"));
        assertTrue(o.getString("key"), o.getString("key").startsWith(o.getString("drop") + "/"));
        same(f, new File(cloudData, o.getString("key")));
        tap("btn_settings");
        tap("btn_history");
        see("- d.bin | 已云投递，电脑开机后自动取回 | 68.4 KB", 5000);
    }

    @Test public void expiredDropDropsTheJobWithoutRetry() throws Exception {
        ComputerStub old = ComputerStub.start(0, tmp.newFolder("pc2"), CODE, "inbox:收件箱", cloudBase(), "s", -60);
        try { cacheLink("http://127.0.0.1:" + old.port()); } finally { old.stop(); }
        ApiClient.clearSession(host.app);
        start();
        UploadQueue q = UploadQueue.get(host.app);
        q.enqueueFile(file("e.bin", 1000), "site");
        until("dropped", () -> q.pending() == 0, 15000);
        assertTrue(q.lastError(), q.lastError().contains("过期"));
        assertEquals(0, CloudOutbox.count(host.app));
        assertFalse(Notes.seen.toString(), Notes.seen.stream().anyMatch(s -> s.contains("重试")));
    }

    private static String last() {
        List<String> s = Notes.seen;
        return s.isEmpty() ? "" : s.get(s.size() - 1);
    }

    private SharedPreferences prefs() { return ApiClient.prefs(host.app); }

    private String cacheLink(String pcBase) throws Exception {
        ApiClient.pair(host.app, pcBase, CODE, false);
        JSONObject l = new ApiClient(host.app).cloudLive();
        ApiClient.saveCloud(host.app, l.getString("url"), l.getString("expires"));
        return l.getString("url");
    }

    private static void same(File want, File got) throws Exception {
        assertArrayEquals(got.getPath(), Files.readAllBytes(want.toPath()), Files.readAllBytes(got.toPath()));
    }

    /** A queue entry as UploadQueue persists it, with the given fields replaced. */
    private static JSONObject job(File f, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("id", f.getName()).put("path", f.getAbsolutePath()).put("name", f.getName())
                .put("projectId", "site").put("tries", 0).put("offset", 0).put("size", f.length()).put("ts", 1L);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Jobs left by an earlier run: written before the queue is first taken. */
    private void persist(JSONObject... jobs) throws Exception {
        Files.write(new File(host.app.getFilesDir(), "upload_queue.json").toPath(), Arrays.toString(jobs).getBytes(UTF_8));
    }

    private String call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Token", ApiClient.token(host.app));
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body); }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), UTF_8); }
    }
}
