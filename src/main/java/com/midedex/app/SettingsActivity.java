/*
 * Settings screen that pairs the phone with a computer by address and pairing code, picks the
 * project that uploads go to, switches among saved computers, and toggles album backup, simple
 * mode, crash reports and location. Stored state is read through ApiClient's static accessors and
 * the SharedPreferences from ApiClient.prefs, and refreshStateText and fillProjects redraw it in
 * onCreate, onResume and after each change. Pairing and project switches run on background threads
 * and report back through runOnUiThread. The fillingProjects and fillingAlbum flags surround
 * changes made in code, so the spinner and album listeners do not treat them as user actions.
 */
package com.midedex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {

    /**
     * Request codes that tell onRequestPermissionsResult which of the two permission requests has
     * come back.
     */
    private static final int REQ_MEDIA = 2001;
    private static final int REQ_LOC = 2002;
    private EditText addr, code;
    private TextView stateText;
    private CheckBox album;
    private Spinner projectSpinner;
    /**
     * Parallel lists: index i of pids is the project id shown under the name at index i of pnames.
     * fillProjects rebuilds both together, so their lengths always match.
     */
    private final ArrayList<String> pids = new ArrayList<String>();
    private final ArrayList<String> pnames = new ArrayList<String>();
    /**
     * Each flag is true only while code changes the spinner or the album box, so the matching
     * listener returns early.
     */
    private boolean fillingProjects, fillingAlbum;

    private SharedPreferences sp;
    /**
     * Set when the user ticks album backup without media permission. The permission result then
     * turns backup on only if the user asked for it.
     */
    private boolean wantAlbum;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        sp = ApiClient.prefs(this);

        addr = findViewById(R.id.set_addr);
        code = findViewById(R.id.set_code);
        stateText = findViewById(R.id.set_state);
        projectSpinner = findViewById(R.id.set_project);
        album = findViewById(R.id.set_album);

        // 优先用上次填的局域网地址，没有就用当前电脑地址
        String cur = sp.getString("lan_addr", "");
        if (cur == null || cur.isEmpty()) cur = ApiClient.base(this);
        addr.setText(cur);
        refreshStateText();
        fillProjects();
        // The album box is set before its listener is attached further down, so no guard flag is
        // needed here. The simple and crash boxes below follow the same order.
        album.setChecked(AlbumBackup.enabled(this));
        CheckBox simple = findViewById(R.id.set_simple);
        simple.setChecked(sp.getBoolean("simple_mode", false));
        simple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) {
                // Saved on each toggle. The default of false matches the value read just above, so
                // an unset key and an unticked box mean the same thing.
                sp.edit().putBoolean("simple_mode", on).apply();
                Toast.makeText(SettingsActivity.this,
                        on ? "简洁模式已开：不加水印、不提示录语音"
                           : "简洁模式已关：照片按电脑端水印设置处理",
                        Toast.LENGTH_SHORT).show();
            }
        });
        CheckBox crash = findViewById(R.id.set_crash);
        // Crash reporting defaults to true, so it stays on until the user unticks it.
        crash.setChecked(sp.getBoolean("crash_report", true));
        crash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) {
                sp.edit().putBoolean("crash_report", on).apply();
                Toast.makeText(SettingsActivity.this,
                        on ? "已开启：崩溃后会在下次启动时上报诊断信息"
                           : "已关闭：崩溃信息只保留在手机本地",
                        Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btn_pair).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doPair(false); }
        });
        findViewById(R.id.btn_quick).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doPair(true); }
        });
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Starting the scan screen is wrapped so that a failure shows its message in a
                // toast instead of ending the app.
                try { startActivity(new Intent(SettingsActivity.this, ScanActivity.class)); }
                catch (Exception e) { Toast.makeText(SettingsActivity.this,
                        "打不开扫码：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            }
        });
        findViewById(R.id.btn_hosts).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showHosts(); }
        });
        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Updater.check(SettingsActivity.this, true); }
        });
        // 定位权限，用于给上传的照片带拍摄地点；不开也能用
        findViewById(R.id.btn_loc).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If location permission is already held, a fresh location is fetched at once.
                // Otherwise fine and coarse location are requested together, and the result is
                // handled under REQ_LOC.
                if (LocationHelper.hasPerm(SettingsActivity.this)) {
                    LocationHelper.refresh(SettingsActivity.this);
                    Toast.makeText(SettingsActivity.this,
                            "定位已开启，上传照片会带拍摄位置", Toast.LENGTH_SHORT).show();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
                }
            }
        });
        findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, HistoryActivity.class));
            }
        });
        findViewById(R.id.btn_cloud).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openCloud(); }
        });
        findViewById(R.id.btn_team_server).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, TeamActivity.class));
            }
        });
        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openPrivacyPolicy(); }
        });
        findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTerms(); }
        });
        findViewById(R.id.btn_web).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openWebMode(); }
        });
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmLogout(); }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity.
            @Override public void onClick(View v) { finishAffinity(); }
        });

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The flag is set while fillProjects or a failed switch moves the selection in
                // code, so those moves are not treated as a user pick. The spinner may report such a
                // move later, on its next layout: the entry shown for the saved project (the first
                // one when the saved id is not in the list) is skipped too. The position check keeps
                // pids.get and pnames.get inside the lists, which always have the same length.
                int shown = pids.indexOf(ApiClient.projectId(SettingsActivity.this));
                // Example: pids is [inbox, a, b] and the saved id is "a", so shown is 1. A report
                // for position 1 is ignored, and position 2 calls switchProject with "b". If the
                // saved id is missing, shown is -1, so position 0 is ignored.
                if (fillingProjects || position < 0 || position >= pids.size()
                        || position == Math.max(shown, 0)) return;
                switchProject(pids.get(position), pnames.get(position));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        album.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) {
                if (fillingAlbum) return;
                // Ticking the box without permission unticks it again under fillingAlbum, so the
                // untick does not re-enter this listener. wantAlbum records the request, and the
                // box is ticked later only if the permission result grants access.
                if (on && !AlbumBackup.hasPerm(SettingsActivity.this)) {
                    wantAlbum = true;
                    fillingAlbum = true;
                    v.setChecked(false);
                    fillingAlbum = false;
                    requestPermissions(AlbumBackup.neededPerms(), REQ_MEDIA);
                } else {
                    // Unticking, or ticking while permission is already held, stores the setting
                    // directly.
                    AlbumBackup.setEnabled(SettingsActivity.this, on);
                    Toast.makeText(SettingsActivity.this,
                            on ? "已开启：只上传开启后新增的照片" : "已关闭相册自动备份",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((TextView) findViewById(R.id.set_version)).setText("即巢 v" + versionName() + " · 原生版");
        ((TextView) findViewById(R.id.set_about)).setText(
                getString(R.string.app_company) + "\n" + getString(R.string.app_record_no));
    }

    @Override protected void onResume() {
        super.onResume();
        // The state line, project list and album box are read again on every return, so changes
        // made while this screen was hidden appear.
        refreshStateText();
        fillProjects();
        // Unlike in onCreate, the album listener is attached by now, so the flag keeps this reset
        // from being read as a user toggle.
        fillingAlbum = true;
        album.setChecked(AlbumBackup.enabled(this));
        fillingAlbum = false;
    }

    private String versionName() {
        // Returns an empty string when the package lookup fails, so the version label still
        // renders.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private void refreshStateText() {
        // An empty token means the phone is not paired. Otherwise the line shows the host of the
        // current base address, followed by the project name only when that name is not empty.
        if (ApiClient.token(this).isEmpty()) {
            stateText.setText("未连接：先填电脑地址和配对码");
            return;
        }
        String host = ApiClient.hostOf(ApiClient.base(this));
        String name = ApiClient.projectName(this);
        stateText.setText("已连接 " + host + (name.isEmpty() ? "" : " · " + name));
    }

    private void fillProjects() {
        // Both lists are cleared first so that repeated calls, from onResume, pairing or host
        // removal, do not stack entries.
        pids.clear();
        pnames.clear();
        JSONArray arr = ApiClient.projects(this);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped, and missing fields fall back to the
            // inbox id and label.
            if (p == null) continue;
            pids.add(p.optString("id", "inbox"));
            pnames.add(p.optString("name", "收件箱"));
        }
        // An empty or absent project list still leaves one inbox entry, so the spinner is never
        // empty and position 0 is always valid.
        if (pids.isEmpty()) {
            pids.add("inbox");
            pnames.add("收件箱");
        }
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, pnames);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // setAdapter and setSelection can report a selection. The flag makes the listener skip it,
        // and a late event for the entry shown here is skipped by the listener's position check.
        fillingProjects = true;
        projectSpinner.setAdapter(ad);
        int idx = pids.indexOf(ApiClient.projectId(this));
        // Example: if the saved project id is not in pids, indexOf gives -1 and the first entry is
        // shown.
        projectSpinner.setSelection(idx < 0 ? 0 : idx);
        fillingProjects = false;
    }

    private void switchProject(final String pid, final String pname) {
        // Choosing the project that is already current does nothing, which stops repeated
        // selection reports from sending requests.
        if (pid.equals(ApiClient.projectId(this))) return;
        if (ApiClient.token(this).isEmpty()) {
            Toast.makeText(this, "请先配对电脑", Toast.LENGTH_SHORT).show();
            // Without a token no switch is tried, and fillProjects moves the spinner back to the
            // saved project.
            fillProjects();
            return;
        }
        // The current id is captured before the thread starts, so a failure can restore the
        // spinner to it.
        final String old = ApiClient.projectId(this);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    new ApiClient(SettingsActivity.this).setSession(pid);
                    // The new project is stored locally only after setSession returns without
                    // throwing, and base, token and device id are kept as they were. A failed
                    // server call therefore leaves the saved project unchanged.
                    ApiClient.saveSession(SettingsActivity.this, ApiClient.base(SettingsActivity.this),
                            ApiClient.token(SettingsActivity.this), ApiClient.deviceId(SettingsActivity.this),
                            pid, pname);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            refreshStateText();
                            Toast.makeText(SettingsActivity.this,
                                    "已切换到项目：" + pname + "，之后上传都进这个项目",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(SettingsActivity.this,
                                    "切换失败：" + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            // The spinner is moved back to the old project under the guard flag,
                            // so this move does not start another switch.
                            fillingProjects = true;
                            int idx = pids.indexOf(old);
                            projectSpinner.setSelection(idx < 0 ? 0 : idx);
                            fillingProjects = false;
                        }
                    });
                }
            }
        }, "midedex-project").start();
    }

    /** 多电脑——列出已保存的电脑，点哪台切哪台 */
    private void showHosts() {
        // The hosts array is captured as final, so the index the dialog passes back points to the
        // same entry that built each label.
        final JSONArray hosts = ApiClient.hosts(this);
        if (hosts.length() == 0) {
            Toast.makeText(this, "还没有保存的电脑，先配对一台", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[hosts.length()];
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject o = hosts.optJSONObject(i);
            // A null entry gives an empty base, and its label is built from an empty host.
            String b = o == null ? "" : o.optString("base", "");
            String pn = o == null ? "" : o.optString("proj_name", "");
            // A host is marked current only when its stored base is exactly equal to the active
            // base string.
            boolean cur = b.equals(ApiClient.base(this));
            items[i] = ApiClient.hostOf(b)
                    + (pn.isEmpty() ? "" : " · " + pn)
                    + (cur ? "（当前）" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("已保存的电脑")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        JSONObject h = hosts.optJSONObject(which);
                        if (h == null) return;
                        final String b = h.optString("base", "");
                        // Picking the active computer ends here with a toast and no confirmation
                        // dialog.
                        if (b.equals(ApiClient.base(SettingsActivity.this))) {
                            Toast.makeText(SettingsActivity.this, "已经是这台电脑", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle("切换到 " + ApiClient.hostOf(b))
                                .setMessage("会切换到这台电脑的配对令牌和项目；待上传队列里还没传完的文件会传到新电脑。")
                                .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dd, int q) {
                                        // switchHost returns false when the address is not among
                                        // the saved hosts. The screen then stays as it is.
                                        if (!ApiClient.switchHost(SettingsActivity.this, b)) {
                                            Toast.makeText(SettingsActivity.this,
                                                    "切换失败：电脑不在列表里", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toast.makeText(SettingsActivity.this,
                                                "已切换到 " + ApiClient.hostOf(ApiClient.base(SettingsActivity.this)),
                                                Toast.LENGTH_SHORT).show();
                                        // 回到主页重新加载
                                        Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                                        // CLEAR_TOP together with NEW_TASK brings the main screen
                                        // to the front and closes the screens above it, so it
                                        // reloads with the new computer. finish then closes this
                                        // screen.
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                    }
                                })
                                .setNeutralButton("从列表删除", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dd, int q) {
                                        // After removal, the state line and project list are read
                                        // again in case the removed host was the active one.
                                        // showHosts reopens the list, or shows a toast if no hosts
                                        // are left.
                                        ApiClient.removeHost(SettingsActivity.this, b);
                                        refreshStateText();
                                        fillProjects();
                                        showHosts();   // 刷新列表
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void doPair(final boolean quick) {
        // normalizeAddress returns null for input it cannot use as an address, and that stops
        // pairing before any network work.
        final String base = ApiClient.normalizeAddress(addr.getText().toString());
        if (base == null) {
            Toast.makeText(this, "地址格式不对：填 192.168.3.38:18080 这样的「IP:端口」", Toast.LENGTH_LONG).show();
            return;
        }
        final String pairCode = code.getText().toString().trim();
        // Quick mode may send an empty code. Normal pairing needs the code typed in.
        if (!quick && pairCode.isEmpty()) {
            Toast.makeText(this, "请输入电脑端显示的配对码；同一 WiFi 可点「同网免码连接」", Toast.LENGTH_LONG).show();
            return;
        }
        // Both pairing buttons stay disabled until the background thread reports success or
        // failure, so two pairings cannot run at once.
        setBusy(true);
        Toast.makeText(this, quick ? "正在同网免码连接…" : "正在配对…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ApiClient.PairResult r = ApiClient.pair(SettingsActivity.this, base, pairCode, quick);
                    ApiClient.saveProjects(SettingsActivity.this, r.state.optJSONArray("projects"));
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            setBusy(false);
                            // The address box is rewritten with the normalized base, so the user
                            // sees the form that was actually used.
                            addr.setText(base);
                            code.setText("");
                            refreshStateText();
                            fillProjects();
                            Toast.makeText(SettingsActivity.this,
                                    "已连接：" + ApiClient.hostOf(base) + " · " + r.projectName,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            setBusy(false);
                            // String.valueOf turns a null message into the text "null", so the
                            // contains checks below cannot throw.
                            String msg = String.valueOf(e.getMessage());
                            // The hint depends on the error text: messages about the code or about
                            // too many attempts get the pairing-code hint, and anything else gets
                            // the network checklist.
                            String hint = (msg.contains("配对码") || msg.contains("配对尝试")
                                    || msg.contains("次数过多"))
                                    ? "\n\n配对码以电脑端「即巢」首页当前显示的为准；如果刚重置过设备，请使用新的配对码。"
                                    : "\n\n检查：电脑端即巢是否运行、手机与电脑是否同一 WiFi、电脑防火墙是否放行 18080。出门在外可把地址填成 "
                                        + "https://relay.example。";
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle("连接失败")
                                    .setMessage(msg + hint)
                                    .setPositiveButton("知道了", null)
                                    .show();
                        }
                    });
                }
            }
        }, "midedex-pair").start();
    }

    private void setBusy(boolean b) {
        // The scan button and the other buttons stay enabled. Only the two pairing buttons are
        // locked.
        findViewById(R.id.btn_pair).setEnabled(!b);
        findViewById(R.id.btn_quick).setEnabled(!b);
    }

    private void openCloud() {
        CloudDrop.open(this);
    }

    private void openPrivacyPolicy() {
        // Once paired, the policy page is opened from the computer's own address. Otherwise a
        // fixed public page is used.
        String base = ApiClient.base(this);
        String url = base != null && !base.isEmpty() ? base + "/privacy"
                : "https://site.example/privacy.html";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // If no app can open the link, a dialog shows the address and a built-in summary
            // instead.
            new AlertDialog.Builder(this)
                    .setTitle("隐私政策")
                    .setMessage("完整内容见：" + url + "\n\n" + privacySummary())
                    .setPositiveButton("知道了", null)
                    .show();
        }
    }

    private void showTerms() {
        new AlertDialog.Builder(this)
                .setTitle("用户协议")
                .setMessage(
                        "1. 即巢是一款个人文件传输工具，用于在你自己的手机与电脑之间传输文件。\n\n"
                        + "2. 你需要保证传输的文件来源合法，不得传输违法、侵权或危害网络安全的内容。\n\n"
                        + "3. 传输链路由你自行提供（局域网、自建中继或云投递），服务可用性取决于你的网络环境。\n\n"
                        + "4. 电脑端未开机或断网时，只能使用云投递先把文件暂存到你自己的云存储。\n\n"
                        + "5. 删除的文件在电脑端回收站保留 7 天，之后自动清理，请及时备份重要数据。\n\n"
                        + getString(R.string.app_company) + "\n"
                        + getString(R.string.app_record_no))
                .setPositiveButton("知道了", null)
                .show();
    }

    private String privacySummary() {
        // Plain text shown only in the fallback privacy dialog.
        return "· 文件只在你手机和电脑之间传输，不上传第三方服务器\n"
                + "· 相机/相册/麦克风/定位仅在对应功能使用时申请\n"
                + "· 配对令牌只保存在手机本地，退出登录即清除\n"
                + "· 崩溃诊断只上报版本、机型与堆栈，可在设置里关闭\n"
                + "· 不采集通讯录、短信，不做用户画像";
    }

    private void openWebMode() {
        String base = ApiClient.base(this);
        // Web mode needs a base address from an earlier pairing. A null or empty base stops here
        // with a toast.
        if (base == null || base.isEmpty()) {
            Toast.makeText(this, "还没配对电脑，先填地址连接一次", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The view intent opens the computer's address directly. The exception branch covers
            // the case where no app can handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base)));
            Toast.makeText(this, "已在浏览器打开网页版；浏览器是独立会话，需要重新输入配对码。", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("会清除这台手机的配对令牌，之后需要重新输入配对码。\n"
                        + "已经排队但还没传完的文件会保留，重新配对后继续上传。")
                .setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Clears the stored session and the saved address, so the next visit to
                        // this screen fills the address box from ApiClient.base instead.
                        ApiClient.clearSession(SettingsActivity.this);
                        sp.edit().remove("lan_addr").apply();
                        try {
                            // Any exception from stopping the keep-alive service is ignored, so
                            // the screen still closes.
                            stopService(new Intent(SettingsActivity.this, KeepAliveService.class));
                        } catch (Exception ignored) { }
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Access is checked again through hasPerm instead of the grants array, so the outcome
        // follows the permissions actually held.
        if (code == REQ_MEDIA) {
            boolean ok = AlbumBackup.hasPerm(this);
            // Backup is enabled and the box ticked only when access is held and the user asked for
            // it. If access is held but nothing was asked, nothing changes.
            if (ok && wantAlbum) {
                AlbumBackup.setEnabled(this, true);
                fillingAlbum = true;
                album.setChecked(true);
                fillingAlbum = false;
                Toast.makeText(this, "已开启：只上传开启后新增的照片", Toast.LENGTH_LONG).show();
            } else if (!ok) {
                Toast.makeText(this, "没有相册权限，无法开启自动备份。可到系统设置里手动授权。",
                        Toast.LENGTH_LONG).show();
            }
            // Cleared after every media result, so a later permission grant cannot turn backup on
            // by itself.
            wantAlbum = false;
        }
        if (code == REQ_LOC) {
            // On success a location is fetched at once. On refusal the toast points to the system
            // settings.
            if (LocationHelper.hasPerm(this)) {
                LocationHelper.refresh(this);
                Toast.makeText(this, "定位已开启，上传照片会带拍摄位置", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "未获得定位权限，可到系统设置里为本应用开启位置。",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
