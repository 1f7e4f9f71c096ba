package com.midedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.Spinner;

import com.midedex.stubs.TeamStub;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Team server jobs (GUIDE 23-28) against the team stub. */
public class TeamTest extends AppCase {
    TeamStub team;
    File teamData;

    @Before public void teamUp() throws Exception {
        teamData = tmp.newFolder("team");
        team = TeamStub.start(0, teamData, "alice:secret:Alice", "1:设计部,2:工程部", 1000);
    }

    @After public void teamDown() { team.stop(); }

    private String url() { return "http://127.0.0.1:" + team.port(); }

    private View v(String id) { return host.top().findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName())); }

    private void open() throws Exception {
        if (host.top() == null) {
            start();
            tap("btn_settings");
        } else {
            tap("btn_back");
        }
        tap("btn_team_server");
    }

    private void login(String url, String pass) throws Exception {
        host.type("team_url", url);
        host.type("team_user", "alice");
        host.type("team_pass", pass);
        tap("team_login");
    }

    private void seed(String dir, File f) throws Exception {
        String token = TeamApi.login(url(), "alice", "secret").getString("token");
        TeamApi.uploadFile(host.app, url(), token, 1, Uri.fromFile(f), dir, null);
    }

    @Test public void loginRefusesEmptyAndWrongPassword() throws Exception {
        open();
        tap("team_login");
        assertEquals("请填写服务器地址、用户名和密码", toast());
        login(url(), "wrong");
        until("refused", () -> "登录失败：用户名或密码错误".equals(toast()), 10000);
        assertTrue(v("team_login_box").isShown());
        login(url(), "secret");
        until("main box", () -> v("team_main_box").isShown(), 10000);
        assertFalse(v("team_login_box").isShown());
    }

    @Test public void projectSpinnerRestoresSavedOrFirst() throws Exception {
        open();
        login(url(), "secret");
        see("项目：设计部 · 0 个文件", 10000);
        tap("工程部");
        see("项目：工程部 · 0 个文件", 10000);
        open();
        see("项目：工程部 · 0 个文件", 10000);
        assertEquals(1, ((Spinner) v("team_project")).getSelectedItemPosition());
        TeamApi.prefs(host.app).edit().putString(TeamApi.K_PROJ, "9").commit();
        open();
        see("项目：设计部 · 0 个文件", 10000);
        assertEquals("1", TeamApi.projectId(host.app));
        TeamStub none = TeamStub.start(0, tmp.newFolder("none"), "alice:secret:Alice", "", 0);
        try {
            tap("team_logout");
            login("http://127.0.0.1:" + none.port(), "secret");
            see("服务器还没有项目，请先在网页端创建", 10000);
        } finally {
            none.stop();
        }
    }

    @Test public void fileListLinesAndRefresh() throws Exception {
        open();
        login(url(), "secret");
        see("项目：设计部 · 0 个文件", 10000);
        seed("docs/sub", file("a.pdf", 2048));
        seed("", file("b.txt", 500));
        tap("team_refresh");
        see("a.pdf | docs/sub · 2.0 KB · v1 · Alice", 10000);
        see("b.txt | 500 B · v1 · Alice", 1000);
        // a slow reply for the project left behind does not replace the list of the one picked
        TeamStub slow = TeamStub.start(0, tmp.newFolder("slow"), "alice:secret:Alice", "1:设计部", 0);
        String slowUrl = "http://127.0.0.1:" + slow.port();
        try {
            synchronized (slow) {
                TeamApi.saveLogin(host.app, slowUrl, TeamApi.login(slowUrl, "alice", "secret"));
                tap("team_refresh");
                TeamApi.saveLogin(host.app, url(), TeamApi.login(url(), "alice", "secret"));
                tap("工程部");
                see("项目：工程部 · 0 个文件", 10000);
            }
            host.waitMs(1000);
            assertTrue(screen(), screen().contains("项目：工程部 · 0 个文件"));
        } finally {
            slow.stop();
        }
    }

    @Test public void uploadPickedFileIntoSubfolderWithVersions() throws Exception {
        open();
        login(url(), "secret");
        see("项目：设计部 · 0 个文件", 10000);
        host.type("team_subdir", "现场/一期");
        File f = file("plan.bin", 2500);
        for (String v : new String[] {"v1", "v2"}) {
            tap("team_upload");
            host.answer(f);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            until(v, () -> ("plan.bin 上传完成（" + v + "）").equals(toast()), 15000);
        }
        see("plan.bin | 现场/一期 · 2.4 KB · v2 · Alice", 10000);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(teamData, "1/1/v2").toPath()));
    }

    @Test public void tappedFileDownloadsWithBearer() throws Exception {
        File f = file("spec.pdf", 3000);
        seed("", f);
        open();
        login(url(), "secret");
        see("spec.pdf", 10000);
        tap("spec.pdf");
        tap("下载");
        assertEquals("已加入下载队列：spec.pdf", toast());
        ShadowDownloadManager.ShadowRequest r = shadowOf(host.downloads().get(0));
        String auth = "Bearer " + TeamApi.token(host.app);
        assertTrue(r.getRequestHeaders().contains(Pair.create("Authorization", auth)));
        HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        c.setRequestProperty("Authorization", auth);
        assertArrayEquals(Files.readAllBytes(f.toPath()), c.getInputStream().readAllBytes());
    }

    @Test public void logoutDropsTokenAndShowsLogin() throws Exception {
        open();
        login(url(), "secret");
        until("main box", () -> v("team_main_box").isShown(), 10000);
        tap("team_logout");
        assertEquals("", TeamApi.token(host.app));
        assertTrue(v("team_login_box").isShown());
    }

    @Test public void securePrefsRoundTripAndGarbage() {
        String enc = SecurePrefs.encrypt("tok-1");
        assertNotEquals("tok-1", enc);
        assertEquals("tok-1", SecurePrefs.decrypt(enc));
        assertEquals("", SecurePrefs.encrypt(""));
        assertEquals("", SecurePrefs.decrypt(""));
        assertEquals("", SecurePrefs.decrypt("not base64 at all!"));
        assertEquals("", SecurePrefs.decrypt(enc.substring(0, 10) + (enc.charAt(10) == 'A' ? 'B' : 'A') + enc.substring(11)));
    }

    @Test public void teamAddressNormalized() {
        assertEquals("http://team.lan:8080", TeamApi.normalize("  team.lan:8080// "));
        assertEquals("HTTPS://t", TeamApi.normalize("HTTPS://t/"));
        assertEquals("", TeamApi.normalize(null));
    }
}
