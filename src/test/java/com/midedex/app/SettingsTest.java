/*
 * Drives the settings screen through the host, checking toasts, the state line, saved prefs and
 * the activity on top. It covers pairing by address and code, quick connect and QR scan, switching
 * and removing saved computers, and project switching with rollback when the computer is down. It
 * also covers permission flows, switches, the update check, location, cloud links, logout and
 * exit. The last test calls ApiClient's address and session rules directly.
 */
package com.midedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.midedex.stubs.ComputerStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Settings screen jobs (GUIDE 1-13). */
public class SettingsTest extends AppCase {
    private void settings() throws Exception {
        start();
        tap("btn_settings");
        assertTrue(host.top() instanceof SettingsActivity);
    }

    /**
     * String.valueOf turns a missing toast into "null", so the check waits instead of throwing.
     */
    private void toastHas(String text) { until("toast " + text, () -> String.valueOf(toast()).contains(text), 15000); }

    private String state() { return ((android.widget.TextView) host.top().findViewById(R.id.set_state)).getText().toString(); }

    private String connected() { return "已连接 127.0.0.1:" + pc.port(); }

    @Test public void pairWithAddressAndCode() throws Exception {
        settings();
        host.type("set_addr", "127.0.0.1:" + pc.port());
        tap("btn_pair");
        // An address without a code asks for the code.
        toastHas("请输入电脑端显示的配对码");
        host.type("set_code", CODE);
        // Port 99999 is above 65535, so the address is rejected.
        host.type("set_addr", "127.0.0.1:99999");
        tap("btn_pair");
        toastHas("地址格式不对");
        host.type("set_addr", "127.0.0.1:" + pc.port());
        host.type("set_code", "000000");
        tap("btn_pair");
        // A wrong code shows a failure dialog naming the bad code, and dismissing it leaves no
        // token saved.
        see("连接失败", 15000);
        assertTrue(screen().contains("配对码错误"));
        tap("知道了");
        assertTrue(ApiClient.token(host.app).isEmpty());
        host.type("set_code", CODE);
        tap("btn_pair");
        // The state line is the connection plus the first project name, and the other project is
        // listed with a "- " prefix.
        until("paired", () -> state().equals(connected() + " · 收件箱"), 15000);
        toastHas("已连接：127.0.0.1:" + pc.port() + " · 收件箱");
        assertTrue(screen().contains("- 工地A"));
    }

    @Test public void quickConnectWithoutCode() throws Exception {
        settings();
        host.type("set_addr", "127.0.0.1:" + pc.port());
        tap("btn_quick");
        until("paired", () -> state().startsWith(connected()), 15000);
        // Quick connect pairs without a code and still saves a token.
        assertFalse(ApiClient.token(host.app).isEmpty());
    }

    @Test public void scanPairingQr() throws Exception {
        settings();
        tap("btn_scan");
        assertTrue(host.top() instanceof ScanActivity);
        host.permit(true);
        host.qr("mailto:someone@example.com");
        // A QR code that is not a pairing code shows a message and stays on the scanner; the next
        // one, with the computer address and code, pairs and returns.
        see("这不是即巢电脑端的配对二维码", 5000);
        host.qr(base() + "/?code=" + CODE);
        until("back in settings", () -> host.top() instanceof SettingsActivity, 15000);
        assertTrue(state().startsWith(connected()));
        assertEquals(base(), ApiClient.base(host.app));
    }

    @Test public void savedComputersSwitchAndRemove() throws Exception {
        pair();
        String token1 = ApiClient.token(host.app);
        // A second computer with its own project; pairing it last makes it current.
        ComputerStub pc2 = ComputerStub.start(0, tmp.newFolder("pc2"), CODE, "p2:二号项目", cloudBase(), "s", 3600);
        try {
            String base2 = "http://127.0.0.1:" + pc2.port();
            ApiClient.PairResult r = ApiClient.pair(host.app, base2, CODE, false);
            ApiClient.saveProjects(host.app, r.state.optJSONArray("projects"));
            settings();
            tap("btn_hosts");
            String one = "127.0.0.1:" + pc.port() + " · 收件箱";
            String two = "127.0.0.1:" + pc2.port() + " · 二号项目";
            String list = screen();
            // The current entry carries the "current" suffix.
            assertTrue(list, list.contains(one) && list.contains(two + "（当前）"));
            tap(one);
            tap("切换");
            until("home", () -> host.top() instanceof MainActivity, 5000);
            assertEquals(base(), ApiClient.base(host.app));
            // Switching back restores the first computer's own token and project and returns home.
            assertEquals(token1, ApiClient.token(host.app));
            assertEquals("inbox", ApiClient.projectId(host.app));
            tap("btn_settings");
            tap("btn_hosts");
            tap(two);
            tap("从列表删除");
            // Removing the non-current entry leaves one saved computer.
            assertEquals(1, ApiClient.hosts(host.app).length());
            list = screen();
            assertTrue(list, list.contains(one + "（当前）") && !list.contains(two));
        } finally {
            pc2.stop();
        }
    }

    @Test public void projectSwitchTellsComputerAndRollsBack() throws Exception {
        pair();
        File mark = stored("site", "mark.txt");
        Files.write(mark.toPath(), new byte[]{1});
        // a saved project that is not in the list shows the first entry without switching to it
        ApiClient.prefs(host.app).edit().putString("proj", "gone").commit();
        settings();
        // After the list loads, the saved id stays "gone" until the user picks a project.
        host.waitMs(1000);
        assertEquals("gone", ApiClient.projectId(host.app));
        tap("工地A");
        toastHas("已切换到项目：工地A");
        assertEquals("site", ApiClient.projectId(host.app));
        // The file listing now reads from site, where mark.txt was written.
        assertEquals("mark.txt", new ApiClient(host.app).files("").getJSONObject(0).getString("name"));
        pc.stop();
        tap("收件箱");
        toastHas("切换失败");
        Spinner sp = (Spinner) host.top().findViewById(R.id.set_project);
        // With the computer stopped the switch fails, and the spinner returns to position 1, the
        // site entry, while the saved id stays site.
        until("rolled back", () -> sp.getSelectedItemPosition() == 1, 5000);
        assertEquals("site", ApiClient.projectId(host.app));
    }

    @Test public void albumBackupPermissionFlow() throws Exception {
        settings();
        CheckBox album = (CheckBox) host.top().findViewById(R.id.set_album);
        tap("set_album");
        // Denying leaves both the box and the backup off; granting turns both on.
        host.permit(false);
        toastHas("没有相册权限");
        assertFalse(album.isChecked() || AlbumBackup.enabled(host.app));
        tap("set_album");
        host.permit(true);
        toastHas("已开启：只上传开启后新增的照片");
        assertTrue(album.isChecked() && AlbumBackup.enabled(host.app));
    }

    @Test public void switchesVersionAndAbout() throws Exception {
        settings();
        tap("set_simple");
        tap("set_crash");
        // Each switch flips its default: simple_mode from false to true, crash_report from true to
        // false.
        assertTrue(ApiClient.prefs(host.app).getBoolean("simple_mode", false));
        assertFalse(ApiClient.prefs(host.app).getBoolean("crash_report", true));
        String s = screen();
        assertTrue(s, s.contains("set_version: 即巢 v1.0 · 原生版"));
        assertTrue(s, s.contains("set_about: 示例工作室（非真实公司） / 备案号：示例-000000"));
    }

    @Test public void updateCheck() throws Exception {
        settings();
        tap("btn_update");
        // Unpaired, the check stops early; once paired, a missing latest.json fails, versionCode 1
        // counts as current, and 2 offers the download.
        toastHas("尚未配对电脑，无法检查更新");
        pair();
        tap("btn_update");
        toastHas("检查更新失败：没有更新信息");
        File app = new File(pcData, "app");
        app.mkdirs();
        Files.write(new File(app, "jc.apk").toPath(), new byte[]{1, 2});
        File latest = new File(app, "latest.json");
        Files.write(latest.toPath(), "{\"versionCode\":1,\"versionName\":\"1.0\",\"apk\":\"jc.apk\"}".getBytes());
        tap("btn_update");
        toastHas("已是最新版本");
        Files.write(latest.toPath(), "{\"versionCode\":2,\"versionName\":\"1.1\",\"apk\":\"jc.apk\"}".getBytes());
        tap("btn_update");
        see("发现新版本 1.1", 15000);
        tap("下载");
        // The host lists the queued download with its URL, which points at the APK in root 1.
        assertTrue(screen().contains("download: " + base() + "/api/download?root=1&path=jc.apk"));
    }

    @Test public void locationPermissionAndFix() throws Exception {
        settings();
        tap("btn_loc");
        host.permit(true);
        toastHas("定位已开启");
        host.location(31.25, 121.5);
        host.settle();
        // After settle, current returns the fix as latitude then longitude.
        assertArrayEquals(new double[]{31.25, 121.5}, LocationHelper.current(host.app), 1e-9);
    }

    @Test public void historyOpens() throws Exception {
        settings();
        tap("btn_history");
        assertTrue(host.top() instanceof HistoryActivity);
    }

    @Test public void cloudLinkLiveCachedAndUnavailable() throws Exception {
        settings();
        tap("btn_cloud");
        // Unpaired gives a dialog; once paired, the cloud page opens through a VIEW intent, its
        // URL is cached, and a toast gives its expiry.
        see("云投递不可用", 15000);
        tap("知道了");
        pair();
        tap("btn_cloud");
        until("opened", () -> host.opened.size() == 1, 15000);
        String url = ApiClient.cachedCloud(host.app);
        assertTrue(url, url.startsWith(cloudBase() + "/drop.html?id="));
        assertEquals("android.intent.action.VIEW " + url, host.opened.get(0));
        toastHas("云投递有效期至");
        pc.stop();
        tap("btn_cloud");
        until("opened cached", () -> host.opened.size() == 2, 15000);
        // With the computer offline, the cached URL is opened again and the toast says the
        // computer is offline.
        assertEquals(host.opened.get(0), host.opened.get(1));
        toastHas("电脑不在线");
    }

    @Test public void teamServerOpens() throws Exception {
        settings();
        tap("btn_team_server");
        assertTrue(host.top() instanceof TeamActivity);
    }

    @Test public void privacyTermsWebLogoutExit() throws Exception {
        pair();
        pc.stop();
        settings();
        // The computer is already stopped, so the queued file stays pending and the queue starts
        // KeepAliveService.
        UploadQueue.get(host.app).enqueueFile(file("q.bin", 10), "inbox");
        assertTrue(host.services.containsKey(KeepAliveService.class.getName()));
        tap("btn_privacy");
        tap("btn_terms");
        see("用户协议", 5000);
        tap("知道了");
        tap("btn_web");
        assertEquals("android.intent.action.VIEW " + base() + "/privacy", host.opened.get(0));
        // Privacy opens the computer's privacy page, and the web button opens its base address.
        assertEquals("android.intent.action.VIEW " + base(), host.opened.get(1));
        tap("btn_logout");
        tap("退出登录");
        assertTrue(ApiClient.token(host.app).isEmpty());
        // Logout clears the token but keeps the queued upload, then returns home; exit leaves no
        // activity on top.
        assertEquals(1, UploadQueue.get(host.app).pending());
        assertTrue(host.top() instanceof MainActivity);
        tap("btn_settings");
        tap("btn_exit");
        assertNull(host.top());
    }

    @Test public void apiClientRules() throws Exception {
        // normalizeAddress trims, adds http, lowercases the scheme, drops path and query, and
        // keeps IPv6 brackets.
        assertEquals("http://192.168.3.38:18080", ApiClient.normalizeAddress(" 192.168.3.38:18080 "));
        assertEquals("https://relay.example", ApiClient.normalizeAddress("HTTPS://relay.example/x?y"));
        assertEquals("http://[::1]:8080", ApiClient.normalizeAddress("[::1]:8080"));
        // Empty, non-http, spaced, port 0, port 65536, non-numeric port and unclosed bracket all
        // give null.
        for (String bad : new String[]{"", "ftp://a", "a b", "1.2.3.4:0", "1.2.3.4:65536", "a:b", "[::1"}) {
            assertNull(bad, ApiClient.normalizeAddress(bad));
        }
        assertEquals("relay.example:443", ApiClient.hostOf("https://relay.example:443/p"));
        pair();
        // Failover is empty right after pairing; after a session on another address it returns the
        // address paired earlier.
        assertEquals("", ApiClient.failover(host.app));
        ApiClient.saveSession(host.app, "https://relay.example", "t", "d", "inbox", "收件箱");
        assertEquals(base(), ApiClient.failover(host.app));
        ApiClient.saveCloud(host.app, "u1", "e1");
        ApiClient.saveCloud(host.app, "", "e2");
        // An empty URL is ignored, so the first URL and expiry stay cached.
        assertEquals("u1", ApiClient.cachedCloud(host.app));
        assertEquals("e1", ApiClient.cachedCloudExpiry(host.app));
    }
}
