/*
 * Queues photos that appear in MediaStore after album backup is first switched on. Its state lives
 * in the "midedex" preferences: an on flag, the highest image _ID already handled, and a flag
 * saying that a baseline has been recorded. setEnabled stores the flag and starts a scan. scan
 * checks the flag and the permission, then runs doScan on a background thread. The first doScan
 * only records the current highest _ID; each later one queries newer ids in ascending order,
 * enqueues at most 50, and moves the stored id forward.
 */
package com.midedex.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

/**
 * 相册自动备份：把"此刻之后"新增的照片加入上传队列。
 * 轮询 MediaStore，查 `_id > 上次记录的 id` 的新照片。
 */
public class AlbumBackup {
    /**
     * CloudOutbox opens the same "midedex" preferences file, so every key here shares one store
     * with it.
     */
    private static final String PREF   = "midedex";
    private static final String KEY_ON = "album_on";
    /**
     * KEY_LAST holds the highest _ID already handed to the upload queue, and KEY_INIT says a first
     * baseline was stored.
     */
    private static final String KEY_LAST = "album_last_id";
    private static final String KEY_INIT = "album_inited";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ON, false);
    }

    /**
     * From API 33 (TIRAMISU) on, this asks for the image-only read permission; below that, for the
     * general storage read permission.
     */
    public static String[] neededPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{android.Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Returns true only if every entry from neededPerms is granted; each branch there has one
     * entry.
     */
    public static boolean hasPerm(Context ctx) {
        for (String p : neededPerms()) {
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_ON, on).apply();
        // Turning backup off keeps KEY_LAST and KEY_INIT, so turning it on again queues every
        // photo added since the old baseline.
        if (on) scan(ctx);
    }

    /** 已开启且有权限时，在后台线程扫描一次新照片。 */
    public static void scan(final Context ctx) {
        // Returns quietly, starting no thread, while backup is off or the permission is missing.
        if (!enabled(ctx) || !hasPerm(ctx)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { doScan(ctx); } catch (Exception ignore) {}
            }
        }, "midedex-album").start();
    }

    private static void doScan(Context ctx) throws Exception {
        SharedPreferences p = prefs(ctx);
        // maxId gives 0 when there are no images or the query fails, so a first run with no images
        // stores 0 as the baseline.
        long max = maxId(ctx);

        // 首次开启：不导入历史，只记下当前最大 id，"此刻之后"才备份
        if (!p.getBoolean(KEY_INIT, false)) {
            p.edit().putLong(KEY_LAST, max).putBoolean(KEY_INIT, true).apply();
            KeepAliveService.updateText(ctx, "相册自动备份已就绪，之后新增照片会自动上传");
            return;
        }

        long last = p.getLong(KEY_LAST, 0);
        // Skips the range query when no _ID is above the stored one.
        if (max <= last) return;   // 没有新照片

        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] cols = {MediaStore.Images.Media._ID,
                         MediaStore.Images.Media.DISPLAY_NAME,
                         MediaStore.Images.Media.DATE_ADDED};
        String where = MediaStore.Images.Media._ID + " > ?";
        Cursor c = null;
        int n = 0;
        long newest = last;
        try {
            c = ctx.getContentResolver().query(media, cols, where,
                new String[]{ String.valueOf(last) }, MediaStore.Images.Media._ID + " ASC");
            if (c != null) {
                // Example: with last = 100 and new ids 101 to 220, this run queues 101 to 150 and
                // stores 150; the next run starts at 151.
                while (c.moveToNext() && n < 50) {   // 单次最多 50 张
                    long id = c.getLong(0);
                    String name = c.getString(1);
                    // A missing display name becomes, for id 42, "photo_42.jpg".
                    if (name == null || name.isEmpty()) name = "photo_" + id + ".jpg";
                    Uri uri = ContentUris.withAppendedId(media, id);
                    // The target project comes from the "proj" preference and falls back to
                    // "inbox".
                    UploadQueue.get(ctx).enqueueUri(uri, name, p.getString("proj", "inbox"));
                    newest = Math.max(newest, id);
                    n++;
                }
            }
        } finally {
            if (c != null) try { c.close(); } catch (Exception e) {}
        }
        // The stored id moves only when at least one row was queued.
        if (newest > last) p.edit().putLong(KEY_LAST, newest).apply();
        if (n > 0) KeepAliveService.updateText(ctx, "已加入 " + n + " 张新照片，后台自动上传");
    }

    /**
     * Finds the highest _ID by sorting descending and reading the first row; it returns 0 when
     * there are no rows or on any exception.
     */
    private static long maxId(Context ctx) {
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(media, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media._ID + " DESC");
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } catch (Exception ignore) {
        } finally {
            if (c != null) try { c.close(); } catch (Exception e) {}
        }
        return 0;
    }
}
