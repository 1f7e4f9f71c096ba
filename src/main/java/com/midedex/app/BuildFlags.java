/*
 * Compile-time build-variant switch; MARKET_BUILD is fixed to false.
 */
package com.midedex.app;

/** 构建变体开关。 */
public final class BuildFlags {
    public static final boolean MARKET_BUILD = false;
    private BuildFlags() {}
}
