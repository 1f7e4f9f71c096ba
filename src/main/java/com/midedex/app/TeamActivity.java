/*
 * Provides the screen for working with a team server: logging in, picking a project, listing its
 * files, uploading a picked file and downloading a listed file into the system Downloads folder.
 * onCreate shows the login box or, when a token is stored, the main box and then loadProjects;
 * login, project loading, file loading and uploading each run their network call on a new thread
 * and post the result back through the main-thread Handler ui. The shared lists pids/pnames
 * (projects) and files/rows (files) are changed only on the main thread. Row clicks go
 * confirmDownload, then startDownload (which may ask for storage permission first), then
 * enqueueDownload.
 */
package com.midedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已登录团队服务器后的操作界面。未登录时展示一个轻量登录框，登录后切换到项目文件页。
 */
public class TeamActivity extends Activity {
    /**
     * REQ_PICK tags the file-picker result handled in onActivityResult; REQ_WRITE tags the
     * storage-permission reply handled in onRequestPermissionsResult.
     */
    private static final int REQ_PICK = 3201;
    private static final int REQ_WRITE = 3202;

    private View loginBox;
    private View mainBox;
    private EditText urlInput;
    private EditText userInput;
    private EditText passInput;
    private EditText subdirInput;
    private Button loginBtn;
    private TextView statusText;
    private Spinner projectSpinner;
    private ListView fileList;
    private SimpleAdapter adapter;

    /**
     * pids and pnames are parallel lists indexed by spinner position; ids stay strings here and
     * are parsed to int only when a project id is needed for a file call.
     */
    private final ArrayList<String> pids = new ArrayList<>();
    private final ArrayList<String> pnames = new ArrayList<>();
    /**
     * files and rows are parallel too: rows.get(i) is the display form of files.get(i), so a list
     * click position indexes straight into files.
     */
    private final ArrayList<JSONObject> files = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    /**
     * Worker threads never touch views; every UI change they cause is posted through this
     * main-looper Handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so onDestroy can dismiss it and late progress callbacks can check that it is
     * still showing.
     */
    private ProgressDialog uploadDialog;
    /**
     * True while loadProjects replaces the spinner adapter and selection; any onItemSelected call
     * made in that window returns early instead of saving and reloading a second time.
     */
    private boolean fillingProjects;
    /**
     * -1 means no download is waiting; otherwise it holds the file chosen while the
     * storage-permission prompt is open.
     */
    private int pendingDownloadId = -1;
    private String pendingDownloadName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);

        loginBox = findViewById(R.id.team_login_box);
        mainBox = findViewById(R.id.team_main_box);
        urlInput = findViewById(R.id.team_url);
        userInput = findViewById(R.id.team_user);
        passInput = findViewById(R.id.team_pass);
        subdirInput = findViewById(R.id.team_subdir);
        loginBtn = findViewById(R.id.team_login);
        statusText = findViewById(R.id.team_status);
        projectSpinner = findViewById(R.id.team_project);
        fileList = findViewById(R.id.team_files);

        urlInput.setText(TeamApi.base(this));
        userInput.setText(TeamApi.prefs(this).getString(TeamApi.K_USER, ""));
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "line1", "line2" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        fileList.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doLogin(); }
        });
        findViewById(R.id.team_logout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TeamApi.logout(TeamActivity.this);
                // Clearing both pairs of lists means a later login under another account starts
                // from an empty spinner and file list.
                pids.clear(); pnames.clear(); files.clear(); rows.clear();
                adapter.notifyDataSetChanged();
                showLogin();
            }
        });
        findViewById(R.id.team_refresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadFiles(); }
        });
        findViewById(R.id.team_upload).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        });

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips programmatic fills and positions outside pids, which can happen if the
                // spinner and the list are out of step.
                if (fillingProjects || position < 0 || position >= pids.size()) return;
                saveProject(position);
                loadFiles();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDownload(position);
            }
        });

        // Only the presence of a stored token decides which box is shown at start.
        if (!TeamApi.token(this).isEmpty()) {
            showMain();
            loadProjects();
        } else {
            showLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-open upload dialog from outliving its activity window.
        if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
        super.onDestroy();
    }

    private void showLogin() {
        loginBox.setVisibility(View.VISIBLE);
        mainBox.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        loginBtn.setText("登录团队服务器");
        // Each return to the login box reloads the stored server address and user name and blanks
        // the password.
        urlInput.setText(TeamApi.base(this));
        userInput.setText(TeamApi.prefs(this).getString(TeamApi.K_USER, ""));
        passInput.setText("");
    }

    private void showMain() {
        loginBox.setVisibility(View.GONE);
        mainBox.setVisibility(View.VISIBLE);
        statusText.setText(TeamApi.userName(this) + "\n" + TeamApi.base(this));
    }

    private void doLogin() {
        final String base = TeamApi.normalize(urlInput.getText().toString());
        // The user name is trimmed but the password is passed as typed, so leading or trailing
        // spaces in it are kept.
        final String username = userInput.getText().toString().trim();
        final String password = passInput.getText().toString();
        if (base.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请填写服务器地址、用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until the worker posts back, so repeated taps cannot start
        // parallel logins.
        loginBtn.setEnabled(false);
        loginBtn.setText("登录中…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject data = TeamApi.login(base, username, password);
                    // saveLogin runs before the post, so the token is already stored when
                    // loadProjects reads TeamApi.token on the main thread.
                    TeamApi.saveLogin(TeamActivity.this, base, data);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            loginBtn.setEnabled(true);
                            loginBtn.setText("登录团队服务器");
                            Toast.makeText(TeamActivity.this, "已登录团队服务器", Toast.LENGTH_SHORT).show();
                            showMain();
                            loadProjects();
                        }
                    });
                } catch (Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            loginBtn.setEnabled(true);
                            loginBtn.setText("登录团队服务器");
                            toast("登录失败：" + msg(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void saveProject(int position) {
        // Stores id and name from the same index so the two preference values always describe one
        // project.
        if (position < 0 || position >= pids.size()) return;
        TeamApi.prefs(this).edit()
                .putString(TeamApi.K_PROJ, pids.get(position))
                .putString(TeamApi.K_PROJ_NAME, pnames.get(position))
                .apply();
    }

    private void loadProjects() {
        // Base and token are read on the main thread before the worker starts, and the worker uses
        // only these copies.
        final String base = TeamApi.base(this);
        final String token = TeamApi.token(this);
        if (token.isEmpty()) { showLogin(); return; }
        statusText.setText("正在加载项目…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONArray arr = TeamApi.projects(base, token);
                    final ArrayList<String> ids = new ArrayList<>();
                    final ArrayList<String> names = new ArrayList<>();
                    // Non-object entries are skipped; an entry without "id" still gets an empty
                    // id, which later makes loadFiles return early for that position.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        ids.add(o.optString("id"));
                        names.add(o.optString("name"));
                    }
                    ui.post(new Runnable() {
                        @Override public void run() {
                            pids.clear(); pids.addAll(ids);
                            pnames.clear(); pnames.addAll(names);
                            fillingProjects = true;
                            ArrayAdapter<String> a = new ArrayAdapter<>(TeamActivity.this,
                                    android.R.layout.simple_spinner_item, pnames);
                            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            projectSpinner.setAdapter(a);
                            // Restores the previously stored project; for example a stored id "7"
                            // with a list ["3","5"] gives -1, falls back to 0, selects "3" and
                            // stores it. saved stays -1 only when the list is empty.
                            int saved = pids.indexOf(TeamApi.projectId(TeamActivity.this));
                            if (saved < 0 && !pids.isEmpty()) saved = 0;
                            if (saved >= 0) {
                                projectSpinner.setSelection(saved);
                                saveProject(saved);
                            }
                            fillingProjects = false;
                            // loadFiles runs after the flag is cleared and reads the position
                            // setSelection just set.
                            if (saved >= 0) loadFiles();
                            else {
                                files.clear(); rows.clear(); adapter.notifyDataSetChanged();
                                statusText.setText("服务器还没有项目，请先在网页端创建");
                            }
                        }
                    });
                } catch (Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() { statusText.setText("加载项目失败：" + msg(e)); }
                    });
                }
            }
        }).start();
    }

    private void loadFiles() {
        // Captured on the main thread so the posted result can be checked against the selection
        // current when the reply arrives.
        final int position = projectSpinner.getSelectedItemPosition();
        if (position < 0 || position >= pids.size()) return;
        final int projectId;
        // A non-numeric project id makes the method return without a message.
        try { projectId = Integer.parseInt(pids.get(position)); } catch (Exception ignored) { return; }
        final String projectName = pnames.get(position);
        final String base = TeamApi.base(this);
        final String token = TeamApi.token(this);
        statusText.setText("正在加载文件…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONArray arr = TeamApi.files(base, token, projectId, "");
                    final ArrayList<JSONObject> newFiles = new ArrayList<>();
                    final List<Map<String, String>> newRows = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject f = arr.optJSONObject(i);
                        if (f == null) continue;
                        newFiles.add(f);
                        String path = f.optString("path", "");
                        // Splits off the folder part of the path: "docs/spec/a.pdf" gives
                        // "docs/spec", while "a.pdf" gives "", which then drops the folder and its
                        // separator from line2.
                        String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
                        // Second line reads like "docs/spec · 2.5 MB · v3 · uploader"; a missing
                        // version shows as v1.
                        String line2 = (dir.isEmpty() ? "" : dir + " · ") + fmtSize(f.optLong("size", 0))
                                + " · v" + f.optInt("version", 1) + " · " + f.optString("uploader", "");
                        Map<String, String> row = new HashMap<>();
                        row.put("line1", f.optString("name", "文件"));
                        row.put("line2", line2);
                        newRows.add(row);
                    }
                    // The lists are swapped on the main thread after the whole response is parsed,
                    // so the adapter never sees a half-built list. A reply for a project that is no
                    // longer selected is dropped; the selected project's own load shows its list.
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (projectSpinner.getSelectedItemPosition() != position) return;
                            files.clear(); files.addAll(newFiles);
                            rows.clear(); rows.addAll(newRows);
                            adapter.notifyDataSetChanged();
                            statusText.setText("项目：" + projectName + " · " + rows.size() + " 个文件");
                        }
                    });
                } catch (Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // Errors are dropped the same way as results when the user has already
                            // switched to another project.
                            if (projectSpinner.getSelectedItemPosition() != position) return;
                            statusText.setText("加载文件失败：" + msg(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void pickFile() {
        // An upload needs a selected project, because upload reads the project from the spinner
        // when the picker returns.
        if (projectSpinner.getSelectedItemPosition() < 0) { toast("请先选择项目"); return; }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Devices with no activity for ACTION_GET_CONTENT throw here; the catch turns that into a
        // toast.
        try { startActivityForResult(intent, REQ_PICK); }
        catch (Exception e) { toast("没有可用的文件选择器"); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results without a content Uri are ignored.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
    }

    private void upload(final Uri uri) {
        final int pos = projectSpinner.getSelectedItemPosition();
        if (pos < 0 || pos >= pids.size()) return;
        final int projectId;
        try { projectId = Integer.parseInt(pids.get(pos)); } catch (Exception ignored) { return; }
        // The subfolder is read from the input at upload time and passed through to
        // TeamApi.uploadFile unchanged apart from trimming.
        final String subdir = subdirInput.getText().toString().trim();
        final String base = TeamApi.base(this);
        final String token = TeamApi.token(this);

        // A non-cancelable dialog blocks the screen until the worker posts either the success or
        // the failure branch, both of which dismiss it.
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setMessage("正在准备上传…");
        uploadDialog.setCancelable(false);
        uploadDialog.show();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject result = TeamApi.uploadFile(TeamActivity.this, base, token, projectId, uri, subdir,
                            new TeamApi.Progress() {
                        @Override public void onProgress(final long done, final long total, final String phase) {
                            ui.post(new Runnable() {
                                @Override public void run() {
                                    if (uploadDialog == null || !uploadDialog.isShowing()) return;
                                    // The product is computed in long, so large files do not
                                    // overflow int; done 512 of total 2048 gives 25, and total 0
                                    // shows 0 instead of dividing by zero.
                                    int pct = total > 0 ? (int) (done * 100 / total) : 0;
                                    uploadDialog.setMessage(phase + " " + pct + "%");
                                }
                            });
                        }
                    });
                    JSONObject f = result.optJSONObject("file");
                    // Falls back to a generic name when the reply has no "file" object or no name
                    // in it.
                    final String fname = f != null ? f.optString("name", "文件") : "文件";
                    final int version = result.optInt("version", 1);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (uploadDialog != null) uploadDialog.dismiss();
                            Toast.makeText(TeamActivity.this, fname + " 上传完成（v" + version + "）", Toast.LENGTH_LONG).show();
                            // Reloading the list shows the new file or its new version number.
                            loadFiles();
                        }
                    });
                } catch (Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (uploadDialog != null) uploadDialog.dismiss();
                            toast("上传失败：" + msg(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void confirmDownload(int position) {
        if (position < 0 || position >= files.size()) return;
        final JSONObject f = files.get(position);
        final int fileId = f.optInt("id", 0);
        // The name is cleaned before it is shown or used as the saved file name, and a file
        // without a positive id is not offered for download.
        final String name = safeName(f.optString("name", "download.bin"));
        if (fileId <= 0) return;
        new AlertDialog.Builder(this)
                .setTitle("下载文件")
                .setMessage(name + "\n保存到系统“下载”目录")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { startDownload(fileId, name); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startDownload(int fileId, String name) {
        // On API 28 and below, writing into the public Downloads folder needs
        // WRITE_EXTERNAL_STORAGE; the request is parked in the pending fields and resumed from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownloadId = fileId;
            pendingDownloadName = name;
            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_WRITE);
            return;
        }
        enqueueDownload(fileId, name);
    }

    private void enqueueDownload(final int fileId, final String name) {
        // The URL uses the project selected now, for example base +
        // "/api/projects/12/files/40/download".
        final int pos = projectSpinner.getSelectedItemPosition();
        if (pos < 0 || pos >= pids.size()) return;
        final String url = TeamApi.base(this) + "/api/projects/" + pids.get(pos)
                + "/files/" + fileId + "/download";
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager makes the request itself, so the bearer token has to travel as a request
        // header.
        req.addRequestHeader("Authorization", "Bearer " + TeamApi.token(this));
        req.setTitle(name);
        req.setDescription("即巢 · 团队服务器");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Because safeName replaces slashes, the file lands directly in the Downloads folder and
        // not in a subfolder.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm == null) { toast("系统下载服务不可用"); return; }
        dm.enqueue(req);
        Toast.makeText(this, "已加入下载队列：" + name, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_WRITE) return;
        // Only one permission is requested, so only the first grant result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownloadId > 0) {
            enqueueDownload(pendingDownloadId, pendingDownloadName);
        } else {
            toast("没有存储权限，无法保存到下载目录");
        }
        // The pending fields are reset on grant and on denial alike, so an old choice is never
        // enqueued by a later reply.
        pendingDownloadId = -1; pendingDownloadName = "";
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    private static String msg(Exception e) {
        String m = e.getMessage();
        // Falls back to toString when the exception has no message, so the toast always names
        // something.
        return TextUtils.isEmpty(m) ? e.toString() : m;
    }
    private static String safeName(String s) {
        String r = s == null ? "" : s.trim();
        // Separators become underscores: "../x" becomes ".._x", while a bare "." or ".." or an
        // empty name falls back to download.bin.
        r = r.replace('/', '_').replace('\\', '_').replace(':', '_');
        return r.isEmpty() || r.equals(".") || r.equals("..") ? "download.bin" : r;
    }
    private static String fmtSize(long n) {
        // Examples: 500 gives "500 B"; 1536 gives 1.5 and "1.5 KB"; 15728640 gives 15 and "15 MB",
        // since values of 10 or more drop the decimal. Scaling stops at TB however large n is.
        if (n < 1024) return n + " B";
        double v = n / 1024.0;
        String[] units = { "KB", "MB", "GB", "TB" };
        int idx = 0;
        while (v >= 1024 && idx < units.length - 1) { v /= 1024; idx++; }
        return String.format(Locale.US, v >= 10 ? "%.0f %s" : "%.1f %s", v, units[idx]);
    }
}
