/*
 * Serves files from the app cache's "pics" folder through content URIs under AUTHORITY. fileFor
 * turns a URI's last path segment into a file in that folder. openFile, query and getType all use
 * it to open, describe or type that file. insert, delete and update do nothing.
 */
package com.midedex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 把缓存目录 pics 下的文件以 content:// URI 暴露给外部 App。 */
public class CacheFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.midedex.app.files";
    public static final String DIR = "pics";

    private File fileFor(Uri uri) {
        String seg = uri.getLastPathSegment();
        if (seg == null) return null;
        // 防路径穿越：只取文件名部分
        seg = seg.replace("/", "").replace("..", "");
        if (seg.isEmpty()) return null;
        File dir = new File(getContext().getCacheDir(), DIR);
        // The folder is created on every lookup, so a write mode can create a file even before any
        // file exists there.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, seg);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The default is read-only, used for "r" and any mode not listed.
        int m = ParcelFileDescriptor.MODE_READ_ONLY;
        // "w"/"wt" create and truncate. "rw" creates without truncating, "rwt" truncates too. Any
        // other mode opens read-only and needs an existing file.
        if ("w".equals(mode) || "wt".equals(mode)) m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("rw".equals(mode) || "rwt".equals(mode)) m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                | ("rwt".equals(mode) ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
        else if (!f.exists()) throw new FileNotFoundException(uri.toString());
        // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened
        // with these flags.
        return ParcelFileDescriptor.open(f, m);
    }

    /**
     * Every URI is reported as image/jpeg, whatever the file holds.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        File f = fileFor(uri);
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
        // For a file that does not exist, File.length gives 0, so the row still appears with size
        // 0.
        c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }

    /**
     * Inserting, deleting and updating change nothing and report null or 0.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
