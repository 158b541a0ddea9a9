// Part of the AMap stand-in: the shift from a WGS-84 GPS fix to GCJ-02, the system the AMap SDK answers
// in. The location client applies it to the phone's fix; the backend stand-in to a GPS point it is sent.
package com.amap.api.location;

public final class Gcj02Shift {
    private static final double AXIS = 6378245.0, ECCENTRICITY = 0.00669342162296594323;

    private Gcj02Shift() {
    }

    /** {longitude, latitude} in GCJ-02; a point outside China's box stays as it is. */
    public static double[] of(double longitude, double latitude) {
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) return new double[] {longitude, latitude};
        double x = longitude - 105, y = latitude - 35;
        double north = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + waves(6 * x, 2 * x, 20, 20) + waves(y, y / 3, 20, 40) + waves(y / 12, y / 30, 160, 320);
        double east = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + waves(6 * x, 2 * x, 20, 20) + waves(x, x / 3, 20, 40) + waves(x / 12, x / 30, 150, 300);
        double sin = Math.sin(Math.toRadians(latitude)), w = 1 - ECCENTRICITY * sin * sin;
        north = north * 180 / (AXIS * (1 - ECCENTRICITY) / (w * Math.sqrt(w)) * Math.PI);
        east = east * 180 / (AXIS / Math.sqrt(w) * Math.cos(Math.toRadians(latitude)) * Math.PI);
        return new double[] {longitude + east, latitude + north};
    }

    private static double waves(double first, double second, double a, double b) {
        return (a * Math.sin(first * Math.PI) + b * Math.sin(second * Math.PI)) * 2 / 3;
    }
}
