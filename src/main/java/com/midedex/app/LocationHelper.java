package com.midedex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** 照片定位：取最近一次定位结果，用于给上传的照片带拍摄位置。 */
public final class LocationHelper {

    /**
     * A provider that never delivers a fix (GPS indoors) is released after this long.
     */
    private static final long GIVE_UP_MS = 120000L;

    private LocationHelper() {}

    public static boolean hasPerm(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** 向每个已开启的定位源要一次新位置，拿到即停。 */
    public static void refresh(Context ctx) {
        if (!hasPerm(ctx)) return;
        final LocationManager lm = (LocationManager) ctx.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        Handler h = new Handler(Looper.getMainLooper());
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!lm.isProviderEnabled(p)) continue;
                final LocationListener l = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) { stop(lm, this); }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                    @Override public void onProviderEnabled(String provider) { }
                    @Override public void onProviderDisabled(String provider) { }
                };
                lm.requestLocationUpdates(p, 0L, 0f, l, Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override public void run() { stop(lm, l); }
                }, GIVE_UP_MS);
            } catch (Exception ignore) {
                // SecurityException when the permission went away, IllegalArgumentException for
                // a provider this device does not have.
            }
        }
    }

    /** 最新的已知位置 {lat, lng}；没有权限或没有位置返回 null。 */
    public static double[] current(Context ctx) {
        if (!hasPerm(ctx)) return null;
        try {
            LocationManager lm = (LocationManager) ctx.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best == null ? null : new double[]{best.getLatitude(), best.getLongitude()};
        } catch (SecurityException e) {
            return null;
        }
    }

    private static void stop(LocationManager lm, LocationListener l) {
        try { lm.removeUpdates(l); } catch (Exception ignore) { }
    }
}
