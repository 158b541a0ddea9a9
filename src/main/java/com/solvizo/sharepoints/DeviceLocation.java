/*
 * Obtains a single location fix for an activity, after a remembered consent dialog and a runtime
 * permission check. request clears any earlier attempt and asks for consent. It then either starts
 * locating or asks for permission, in which case permissionResult must be called once the user
 * answers. start fetches an AMap key on a background thread, then on the main thread tries the
 * AMap client and falls back to the platform LocationManager providers. Attempts end through
 * finish or fail, which both call cancel; a generation counter makes callbacks from an abandoned
 * attempt return without effect.
 */
package com.solvizo.sharepoints;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DeviceLocation {
    /**
     * Callback type used both for the success fix and for the failure message.
     */
    interface Result<T> {
        void accept(T value);
    }

    /**
     * Coordinates plus a label for their coordinate system: "GCJ02" when they come from the AMap
     * client, "GPS" when they come from the platform providers.
     */
    static final class Fix {
        final double longitude;
        final double latitude;
        final String system;

        Fix(double longitude, double latitude, String system) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.system = system;
        }
    }

    /**
     * Request code passed to requestPermissions in request.
     */
    static final int PERMISSION = 1071;

    private final Activity owner;
    private final Source api;
    /**
     * Main-thread handler that carries the 25 second timeout and the hand-back from the worker;
     * cancel removes every pending post on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread, used here only to fetch the AMap key from the API.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Non-null only while an attempt is live; callbacks check success == null to tell that the
     * attempt has already ended.
     */
    private Result<Fix> success;
    private Result<String> failure;
    private AMapLocationClient client;
    private LocationManager manager;
    private LocationListener listener;
    /**
     * Incremented by every cancel; each piece of work started by start captures the value and
     * returns if it has changed since.
     */
    private int generation;
    /**
     * Set by close; it stops a consent grant that arrives late from starting a new lookup.
     */
    private boolean closed;

    interface Source {
        ApiClient get();
    }

    DeviceLocation(Activity activity, Source source) {
        owner = activity;
        api = source;
    }

    /**
     * Variant whose decline action does nothing.
     */
    static void consent(Activity activity, Runnable granted) {
        consent(activity, granted, () -> {});
    }

    static void consent(Activity activity, Runnable granted, Runnable manual) {
        // Agreement is stored under the "amap-v1" flag in private preferences, so the dialog
        // appears only until the user agrees once; declining stores nothing, so it appears again
        // next time.
        SharedPreferences preferences = activity.getSharedPreferences("location-consent", Context.MODE_PRIVATE);
        if (preferences.getBoolean("amap-v1", false)) {
            granted.run();
            return;
        }
        new AppDialogs.Builder(activity)
                .setTitle("使用位置服务")
                .setMessage("选择地点或定位时，将使用高德地图与定位服务处理您的设备和位置信息，用于展示地图、获取当前位置与查询地址。仅在您主动操作时使用；您也可以手动填写。")
                .setNegativeButton("手动填写", (dialog, which) -> manual.run())
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    preferences.edit().putBoolean("amap-v1", true).apply();
                    granted.run();
                })
                .show();
    }

    /**
     * Cancels any running attempt first, so only the latest caller's callbacks can fire.
     */
    void request(Result<Fix> result, Result<String> error) {
        cancel();
        success = result;
        failure = error;
        consent(owner, () -> {
            // The dialog can be answered long after request, so check again that the attempt is
            // still live and the activity is not finishing.
            if (closed || success == null || owner.isFinishing()) return;
            if (owner.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || owner.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                start();
            } else {
                // The result arrives asynchronously and is handled by permissionResult, which
                // repeats this check.
                owner.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION);
            }
        }, () -> fail("已选择手动填写，您也可以稍后重新使用定位"));
    }

    /**
     * Returns at once when no attempt is pending, for example after cancel or a completed fix.
     */
    void permissionResult() {
        if (success == null) return;
        if (owner.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || owner.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            fail("未开启定位权限，可搜索地点或手动填写；也可在系统设置中开启权限");
        }
    }

    private void start() {
        // Captured so that the timeout, the worker result and the AMap listener can each detect a
        // later cancel.
        int current = generation;
        manager = (LocationManager) owner.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            fail("请开启系统定位，或使用地点搜索、手动填写");
            return;
        }
        // If the same attempt is still waiting after 25 seconds, it fails; finish, fail and cancel
        // all remove this post.
        handler.postDelayed(() -> {
            if (current == generation && success != null) fail("暂未获取有效位置，请到开阔处重试，或搜索地点、手动填写");
        }, 25_000);
        worker.execute(() -> {
            // Any exception during the fetch leaves the key empty, which sends the attempt to the
            // platform fallback below.
            String key = "";
            try {
                key = api.get().get("/api/app/address-location/config").optString("androidKey");
            } catch (Exception ignored) {
            }
            String amapKey = key;
            handler.post(() -> {
                // Drop the fetched key if the attempt was cancelled or ended, or the object was
                // closed, while the worker ran.
                if (current != generation || closed || success == null) return;
                if (!amapKey.isEmpty()) {
                    try {
                        // The AMap privacy flags are set here, only after the app's own consent
                        // dialog has been accepted, and before the client is built.
                        AMapLocationClient.updatePrivacyShow(owner, true, true);
                        AMapLocationClient.updatePrivacyAgree(owner, true);
                        AMapLocationClient.setApiKey(amapKey);
                        client = new AMapLocationClient(owner.getApplicationContext());
                        AMapLocationClientOption option = new AMapLocationClientOption();
                        // Asks for one fresh fix without cache or address lookup, with a 12 second
                        // HTTP limit.
                        option.setOnceLocation(true);
                        option.setOnceLocationLatest(true);
                        option.setLocationCacheEnable(false);
                        option.setNeedAddress(false);
                        option.setHttpTimeOut(12_000);
                        option.setOffset(true);
                        client.setLocationOption(option);
                        client.setLocationListener(position -> {
                            if (current != generation || success == null) return;
                            // Error code 0 with usable coordinates counts as success; anything
                            // else hands over to the platform providers without reporting a
                            // failure yet.
                            if (position != null && position.getErrorCode() == 0
                                    && valid(position.getLongitude(), position.getLatitude())) {
                                finish(new Fix(position.getLongitude(), position.getLatitude(), "GCJ02"));
                            } else {
                                system(current);
                            }
                        });
                        client.startLocation();
                        // Returning here skips the fallback; an exception during client setup
                        // falls through to it instead.
                        return;
                    } catch (Exception ignored) {
                    }
                }
                // Without an AMap key or on AMap failure, fall back to the platform providers.
                system(current);
            });
        });
    }

    private void system(int current) {
        // At most one platform listener per attempt, so a repeated call is ignored; any AMap
        // client is stopped and released because the platform path replaces it.
        if (listener != null) return;
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
        // Updates are delivered on the main looper; the listener never reports failure, so a
        // platform attempt with no usable fix ends through the 25 second timeout.
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location position) {
                // Ignore fixes older than one minute.
                if (current != generation || success == null || position == null
                        || !valid(position.getLongitude(), position.getLatitude())
                        || position.getElapsedRealtimeNanos() <= SystemClock.elapsedRealtimeNanos() - 60_000_000_000L) return;
                finish(new Fix(position.getLongitude(), position.getLatitude(), "GPS"));
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            boolean requested = false;
            // Network is tried before GPS, and GPS is registered only with fine permission; both
            // may be active, and the first valid fresh fix wins because finish removes the
            // listener.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (manager.isProviderEnabled(provider)
                        && (!LocationManager.GPS_PROVIDER.equals(provider)
                        || owner.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    requested = true;
                }
            }
            // Reached when every provider was disabled or GPS lacked fine permission.
            if (!requested) {
                fail("请开启系统定位，或手动填写地址");
            }
        } catch (Exception error) {
            fail("无法获取当前位置，请检查定位权限或手动填写");
        }
    }

    /**
     * Rejects NaN, infinite and out-of-range values and the exact point (0, 0): (116.4, 39.9)
     * passes, while (0, 0) and (200, 10) fail.
     */
    private static boolean valid(double longitude, double latitude) {
        return !Double.isNaN(longitude) && !Double.isInfinite(longitude)
                && !Double.isNaN(latitude) && !Double.isInfinite(latitude)
                && Math.abs(longitude) <= 180 && Math.abs(latitude) <= 90
                && (longitude != 0 || latitude != 0);
    }

    /**
     * The callback is read before cancel clears it, and cancel runs before the callback, so a
     * callback that starts a new request is not undone.
     */
    private void finish(Fix fix) {
        Result<Fix> target = success;
        cancel();
        if (target != null && !owner.isFinishing()) target.accept(fix);
    }

    private void fail(String message) {
        Result<String> target = failure;
        cancel();
        if (target != null && !owner.isFinishing()) target.accept(message);
    }

    /**
     * Ends the current attempt: it invalidates the generation, drops both callbacks, clears all
     * handler posts and releases the AMap client and the platform listener, ignoring any error
     * from removeUpdates.
     */
    void cancel() {
        generation++;
        success = null;
        failure = null;
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }
        listener = null;
    }

    /**
     * After this call, closed makes the consent callback return before start, so no new task
     * reaches the stopped worker.
     */
    void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
    }
}
