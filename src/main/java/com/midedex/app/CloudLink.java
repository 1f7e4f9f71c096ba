package com.midedex.app;

import java.net.URLDecoder;

/**
 * 从云投递链接的 query 参数里拆出投递盒 id（id）和文件前缀（f）。
 */
public final class CloudLink {
    private CloudLink() {}

    public static String param(String url, String name) {
        if (url == null || name == null || name.isEmpty()) return "";
        int q = url.indexOf('?');
        if (q < 0) return "";
        String query = url.substring(q + 1);
        // 去掉 #hash，只要 query
        int h = query.indexOf('#');
        if (h >= 0) query = query.substring(0, h);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name (eq == 0) are skipped.
            if (eq <= 0) continue;
            if (name.equals(decode(pair.substring(0, eq)))) {
                return decode(pair.substring(eq + 1)).trim();
            }
        }
        return "";
    }

    public static String dropId(String url) { return param(url, "id"); }

    /** 文件前缀（去掉末尾的 /）。 */
    public static String fnBase(String url) {
        String f = param(url, "f");
        while (f.endsWith("/")) f = f.substring(0, f.length() - 1);
        return f;
    }

    private static String decode(String s) {
        // URLDecoder also turns '+' into a space; if decoding throws, the raw text is returned.
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }
}
