/*
 * Keeps a log of cloud drops as a JSON array string under "cloud_outbox" in the "midedex"
 * preferences, oldest entry first. It is capped at MAX entries by dropping the oldest. Every
 * method is static synchronized on the class, so within the process add's load, append and save
 * cannot interleave with another call.
 */
package com.midedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云投递"已投递"记录：每次投递记一条
 * {name, size, drop, key, fn, ts}，存在手机本地 prefs。
 */
public final class CloudOutbox {
    private static final String KEY = "cloud_outbox";
    private static final int MAX = 200;   // 只留最近 200 条记录

    private CloudOutbox() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("midedex", Context.MODE_PRIVATE);
    }

    public static synchronized void add(Context ctx, String name, long size, String drop) {
        // The short form stores key and fn as "".
        add(ctx, name, size, drop, "", "");
    }

    /** 记一条投递，连同云端对象 key 和文件前缀 fn。 */
    public static synchronized void add(Context ctx, String name, long size, String drop, String key, String fn) {
        try {
            JSONArray a = load(ctx);
            JSONObject o = new JSONObject();
            // Null strings are stored as "" so every entry has all six fields.
            o.put("name", name == null ? "" : name);
            o.put("size", size);
            o.put("drop", drop == null ? "" : drop);
            o.put("key", key == null ? "" : key);
            o.put("fn", fn == null ? "" : fn);
            // ts is wall-clock time in milliseconds since the epoch.
            o.put("ts", System.currentTimeMillis());
            a.put(o);
            while (a.length() > MAX) a.remove(0);
            prefs(ctx).edit().putString(KEY, a.toString()).apply();
        } catch (Exception ignore) {}
    }

    public static synchronized JSONArray load(Context ctx) {
        try {
            String s = prefs(ctx).getString(KEY, "");
            // A missing, empty or unparsable value yields an empty array, so count is then 0.
            if (s == null || s.isEmpty()) return new JSONArray();
            return new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }

    public static synchronized int count(Context ctx) { return load(ctx).length(); }

    public static synchronized void clear(Context ctx) {
        prefs(ctx).edit().remove(KEY).apply();
    }
}
