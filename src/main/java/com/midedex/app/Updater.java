/*
 * Asks the paired computer for the newest app build through ApiClient.latest() and offers to
 * download it. check() stops at once when no address or token is saved; otherwise it fetches on a
 * background thread and compares the remote versionCode with the installed one. It then switches
 * to the UI thread to show a dialog or a toast. The manual flag decides whether the "already
 * newest" and failure messages appear, so automatic checks speak up only when a newer build
 * exists. Choosing download hands the URL to the system DownloadManager.
 */
package com.midedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import org.json.JSONObject;

/** 检查更新：问已配对的电脑要最新版本信息，有新版就提示下载 APK。 */
public final class Updater {

    private Updater() {}

    public static void check(final Activity act, final boolean manual) {
        // Without both a saved address and a token there is no computer to ask; only a manual
        // check tells the user why.
        if (ApiClient.base(act).isEmpty() || ApiClient.token(act).isEmpty()) {
            if (manual) Toast.makeText(act, "尚未配对电脑，无法检查更新", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject r = new ApiClient(act).latest();
                    // Missing fields default to 0 and "", so a reply without versionCode is never
                    // newer than an installed code of 0 or more.
                    final long remote = r.optLong("versionCode", 0);
                    final String remoteName = r.optString("versionName", "");
                    final String url = r.optString("url", "");
                    PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
                    // From API 28 the long version code is read; older devices only have the int
                    // field.
                    final long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                    final String installedName = pi.versionName == null ? "" : pi.versionName;
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The activity may have closed during the network call, and showing a
                            // dialog or toast on it then could fail.
                            if (act.isFinishing()) return;
                            // Example: remote 2, installed 1, with a URL, shows the dialog; remote
                            // 1, installed 1, shows the up-to-date toast only when manual.
                            if (remote > installed && !url.isEmpty()) {
                                new AlertDialog.Builder(act)
                                        .setTitle("发现新版本 " + remoteName)
                                        .setMessage("当前版本 v" + installedName + "，下载完成后在通知栏点开安装。")
                                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface d, int w) {
                                                download(act, url, remoteName);
                                            }
                                        })
                                        .setNegativeButton("以后再说", null)
                                        .show();
                            } else if (manual) {
                                Toast.makeText(act, "已是最新版本（v" + installedName + "）",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Automatic checks drop failures silently.
                    if (!manual) return;
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (act.isFinishing()) return;
                            Toast.makeText(act, "检查更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "midedex-update").start();
    }

    private static void download(Activity act, String url, String versionName) {
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The saved token goes along in the X-Token header with the download request.
            req.addRequestHeader("X-Token", ApiClient.token(act));
            req.setTitle("即巢 v" + versionName);
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Slashes in the version name become "_" so they cannot add folders, and the
            // millisecond time keeps two downloads of the same version from sharing a name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "即巢/即巢_v" + versionName.replace("/", "_") + "_" + System.currentTimeMillis() + ".apk");
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService may return null; throwing sends that case to the failure toast
            // below.
            if (dm == null) throw new IllegalStateException("no DownloadManager");
            dm.enqueue(req);
            Toast.makeText(act, act.getString(R.string.dl_started), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure, such as a bad URL or no storage, ends in a toast with its message
            // instead of escaping to the caller.
            Toast.makeText(act, act.getString(R.string.dl_failed) + "：" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
