/*
 * Drives the home screen through the host and checks the results on the ComputerStub's disk. It
 * covers the status line before and after pairing, and uploads queued while unpaired or logged out
 * going out after pairing. It also checks that note and place travel with each upload, that camera
 * shots are uploaded and leave the cache, that picked files keep their names in the current
 * project, and that project files are listed and opened in preview. Two tests call
 * CacheFileProvider and CloudLink directly, without the screens.
 */
package com.midedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

/** Home screen jobs (GUIDE 17-20) and the cache file provider (29). */
public class HomeTest extends AppCase {
    @Test public void statusShowsComputerAndSettingsOpens() throws Exception {
        start();
        // Nothing is paired yet, so the not-connected status shows.
        see("未连接电脑", 3000);
        tap("btn_pick");
        host.step("file:" + file("a.txt", 10));
        // Unpaired, the queue cannot send; a non-empty lastError shows the file was queued and the
        // attempt failed rather than dropped.
        until("queue paused", () -> !UploadQueue.get(host.app).lastError().isEmpty(), 30000);
        tap("btn_settings");
        assertTrue(host.top() instanceof SettingsActivity);
        pair();
        tap("btn_back");
        // After pairing, the status line lists the computer, the current project, the one file
        // still waiting, and the last error text.
        see("电脑：127.0.0.1:" + pc.port() + " · 项目：收件箱 / 待上传：1 / 最近错误：尚未配对电脑", 3000);
    }

    @Test public void queuedWhileLoggedOutUploadsAfterPairingAgain() throws Exception {
        pair();
        start();
        tap("btn_settings");
        tap("btn_logout");
        // The second tap confirms the logout dialog.
        tap("退出登录");
        tap("btn_pick");
        host.step("file:" + file("a.txt", 10));
        until("queue paused", () -> !UploadQueue.get(host.app).lastError().isEmpty(), 30000);
        tap("btn_settings");
        pair();
        tap("btn_back");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the keep-alive poll
        // The file picked while logged out reaches the inbox once the session is back.
        until("stored", () -> stored("inbox", "a.txt").isFile(), 15000);
    }

    @Test public void noteAndPlaceGoWithEachUpload() throws Exception {
        // The place is preset in prefs before start, so the home screen shows it.
        ApiClient.prefs(host.app).edit().putString("place_text", "三号楼").commit();
        pair();
        start();
        see("in_place: 三号楼", 3000);
        host.type("in_note", "东墙裂缝");
        tap("btn_pick");
        host.step("file:" + file("a.txt", 10));
        File logFile = new File(pcData, "uploads.log");   // the stub logs just after storing
        until("stored and logged", () -> stored("inbox", "a.txt").isFile() && logFile.isFile(), 15000);
        String log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        // The whole log is the assertion message, so a failure shows what was sent.
        assertTrue(log, log.contains("\"place\":\"三号楼\"") && log.contains("\"note\":\"东墙裂缝\""));
    }

    @Test public void cameraPhotoIsUploadedAndLeavesCache() throws Exception {
        pair();
        start();
        tap("btn_camera");
        // Grants camera permission, then delivers the PNG as the capture result.
        host.step("grant");
        File png = png("shot.png", 40, 30);
        host.step("file:" + png);
        File inbox = stored("inbox", "");
        // The name is chosen by the app, so the test waits for exactly one file in the inbox
        // folder.
        until("photo stored", () -> inbox.list().length == 1, 15000);
        File got = inbox.listFiles()[0];
        // The name starts with IMG_ instead of shot.png, and the bytes must match, so the photo is
        // uploaded unchanged.
        assertTrue(got.getName().startsWith("IMG_"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(got.toPath()));
        // The temporary copy under cache/pics must be removed after upload.
        until("cache emptied", () -> new File(host.app.getCacheDir(), "pics").list().length == 0, 5000);
    }

    @Test public void cameraRefusedOrCancelledQueuesNothing() throws Exception {
        start();
        tap("btn_camera");
        host.step("deny");
        // Denial gives a toast; granting and then cancelling must also leave the queue empty.
        assertEquals("没有相机权限，无法拍照", toast());
        tap("btn_camera");
        host.step("grant");
        host.step("cancel");
        assertEquals(0, UploadQueue.get(host.app).pending());
    }

    @Test public void pickedFileGoesToCurrentProjectUnderItsName() throws Exception {
        pair();
        // Sets the current project to site through prefs; the name with a space and non-Latin
        // letters must arrive unchanged, at 3000 bytes.
        ApiClient.prefs(host.app).edit().putString("proj", "site").putString("proj_name", "工地A").commit();
        start();
        tap("btn_pick");
        host.step("file:" + file("现场 记录.pdf", 3000));
        until("stored", () -> stored("site", "现场 记录.pdf").length() == 3000, 15000);
    }

    @Test public void projectFilesListAndOpenPreview() throws Exception {
        pair();
        stored("inbox", "图纸").mkdirs();
        Files.write(stored("inbox", "图纸/a.txt").toPath(), new byte[5]);
        start();
        // Rows read "name | relative path · size", so a file in a subfolder shows its folder.
        see("a.txt | 图纸/a.txt · 5 B", 8000);
        Files.write(stored("inbox", "b.txt").toPath(), new byte[7]);
        // b.txt was added after the list loaded, so only a refresh shows it.
        tap("btn_refresh");
        see("b.txt | b.txt · 7 B", 8000);
        tap("a.txt");
        Intent i = host.top().getIntent();
        assertTrue(host.top() instanceof PreviewActivity);
        assertEquals("图纸/a.txt", i.getStringExtra(PreviewActivity.EXTRA_PATH));
        // Project files are expected to open with root 0.
        assertEquals(0, i.getIntExtra(PreviewActivity.EXTRA_ROOT, -1));
        assertEquals("a.txt", i.getStringExtra(PreviewActivity.EXTRA_NAME));
    }

    @Test public void cacheProviderWritesReadsAndStaysInPics() throws Exception {
        ContentResolver cr = host.app.getContentResolver();
        String root = "content://" + CacheFileProvider.AUTHORITY + "/";
        Uri u = Uri.parse(root + "pics/a.jpg");
        try (OutputStream o = cr.openOutputStream(u, "w")) { o.write(new byte[10]); }
        // The second "w" open truncates: 10 bytes, then 3, so the read and the SIZE column both
        // give 3.
        try (OutputStream o = cr.openOutputStream(u, "w")) { o.write(new byte[] {1, 2, 3}); }
        try (InputStream in = cr.openInputStream(u)) { assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes()); }
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A missing file must throw FileNotFoundException.
        try { cr.openInputStream(Uri.parse(root + "pics/none.jpg")); fail(); } catch (FileNotFoundException expected) { }
        // An encoded "../../evil" must stay inside pics: the file lands at cache/pics/evil and
        // nothing appears beside the cache folder.
        try (OutputStream o = cr.openOutputStream(Uri.parse(root + "..%2F..%2Fevil"), "w")) { o.write(1); }
        assertTrue(new File(host.app.getCacheDir(), "pics/evil").isFile());
        assertFalse(new File(host.app.getCacheDir().getParentFile(), "evil").exists());
    }

    @Test public void cloudLinkParamsDecodeAndTrim() {
        // An entry with an empty name is ignored; "%2F" decodes to "/" and "+" to a space; the
        // fragment is not read; trailing slashes are trimmed from f; an absent parameter, a URL
        // without a query and null all give "".
        String url = "http://c/drop.html?=x&id=a%2Fb+c&f=http%3A%2F%2Fc%2Ffn%2F%2F#id=z";
        assertEquals("a/b c", CloudLink.dropId(url));
        assertEquals("http://c/fn", CloudLink.fnBase(url));
        assertEquals("", CloudLink.param(url, "x"));
        assertEquals("", CloudLink.dropId("http://c/drop.html"));
        assertEquals("", CloudLink.dropId(null));
    }
}
