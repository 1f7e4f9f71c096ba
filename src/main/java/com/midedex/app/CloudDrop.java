/*
 * Opens a cloud drop link in a browser. open calls ApiClient.cloudLive on a worker thread and
 * saves the result. It then chooses, on the UI thread, the fresh link, else the cached one, else
 * an error dialog. openCached launches the cached link at once, with no network call, and falls
 * back to open only when no link is cached. launch fires a VIEW intent and shows the URL in a
 * dialog if that fails.
 */
package com.midedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 云投递入口：向服务器申请云投递链接并缓存，
 * 拿不到时退到上次缓存的链接，交给浏览器打开。
 */
public class CloudDrop {

    /** 去服务器刷新一次链接并缓存，然后打开。 */
    public static void open(final Activity act) {
        if (act == null || act.isFinishing()) return;
        Toast.makeText(act, "正在获取云投递链接…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                // If cloudLive throws, url stays null and exp stays empty, and only err carries
                // the outcome.
                String url = null, exp = "", err = "";
                try {
                    JSONObject r = new ApiClient(act).cloudLive();
                    url = r.optString("url", "");
                    exp = r.optString("expires", "");
                    // saveCloud is called whenever cloudLive returns, even if the "url" field is
                    // missing and url is "".
                    ApiClient.saveCloud(act, url, exp);
                } catch (Exception e) {
                    // Some exceptions have no message, so toString is used to keep the dialog text
                    // non-empty.
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                // The cache is read after the save attempt, so on success it may already hold the
                // fresh link.
                final String finalUrl = (url != null && !url.isEmpty()) ? url : ApiClient.cachedCloud(act);
                final String finalExp = ApiClient.cachedCloudExpiry(act);
                final String finalErr = err;
                // These final copies exist because the anonymous Runnable can only capture final
                // locals.
                final String liveUrl = url, liveExp = exp;
                act.runOnUiThread(new Runnable() { @Override public void run() {
                    // The activity may have finished during the network call; then nothing is
                    // shown.
                    if (act.isFinishing()) return;
                    if (liveUrl != null && !liveUrl.isEmpty()) {
                        launch(act, liveUrl, liveExp.isEmpty() ? "已打开发送页面" : ("云投递有效期至 " + liveExp));
                    } else if (finalUrl != null && !finalUrl.isEmpty()) {
                        // 服务器拿不到链接，退到缓存
                        launch(act, finalUrl, finalExp.isEmpty()
                            ? "电脑不在线，已用上次缓存的云投递链接"
                            : ("电脑不在线，用缓存链接（有效期至 " + finalExp + "）"));
                    } else {
                        // finalErr is empty when cloudLive succeeded but returned no url and
                        // nothing is cached.
                        new AlertDialog.Builder(act).setTitle("云投递不可用")
                            .setMessage(finalErr + "\n\n云投递链接只能用电脑在线时申请一次。\n请在电脑开机时打开本页一次，App 会自动缓存链接，之后电脑关机也能继续拍照上传到云端。")
                            .setPositiveButton("知道了", null).show();
                    }
                } });
            }
        }, "midedex-cloud").start();
    }

    /** 有缓存就立刻打开缓存链接（不等网络）。 */
    public static void openCached(Activity act) {
        String cached = ApiClient.cachedCloud(act);
        if (cached != null && !cached.isEmpty()) {
            String exp = ApiClient.cachedCloudExpiry(act);
            launch(act, cached, exp.isEmpty() ? "已打开发送页面（云投递）" : ("已打开发送页面（云投递，有效期至 " + exp + "）"));
        } else {
            open(act);   // 没缓存才去请求服务器
        }
    }

    /**
     * The toast is shown only if startActivity returns normally.
     */
    private static void launch(Activity act, String url, String toast) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Toast.makeText(act, toast, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            new AlertDialog.Builder(act).setTitle("投递链接")
                .setMessage(url + "\n\n没有可用浏览器，可复制链接手动打开。")
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    // The empty listener only lets the button dismiss the dialog.
                    @Override public void onClick(DialogInterface d, int w) {}
                }).show();
        }
    }
}
