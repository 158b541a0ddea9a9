// Stand-in for the AMap location SDK (a location device that can't be had here): a fix is the platform
// LocationManager's last known location, shifted to GCJ-02 unless the option turns the offset off,
// reported on the main thread; error 12 when there is none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
    }

    /**
     * This stub ignores the key, while the AMap SDK uses it to authorize its location service.
     */
    public static void setApiKey(String key) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * This stub posts a single fix whatever the option says, unlike the AMap SDK, which keeps
     * reporting fixes until stopped unless set to locate once.
     */
    public void startLocation() {
        started = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!started || listener == null) return;
            Location last = null;
            try {
                LocationManager manager = context.getSystemService(LocationManager.class);
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
            if (last == null) {
                listener.onLocationChanged(new AMapLocation(12, 0, 0));
                return;
            }
            double[] at = option.offset ? Gcj02Shift.of(last.getLongitude(), last.getLatitude()) : new double[] {last.getLongitude(), last.getLatitude()};
            listener.onLocationChanged(new AMapLocation(0, at[0], at[1]));
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }
}
