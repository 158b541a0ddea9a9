// Stand-in for the AMap location SDK (a location device that can't be had here): one fix.
package com.amap.api.location;

public class AMapLocation {
    private final int errorCode;
    private final double longitude;
    private final double latitude;

    AMapLocation(int errorCode, double longitude, double latitude) {
        this.errorCode = errorCode;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
