// Stand-in for the AMap location SDK (a location device that can't be had here): how a fix is taken.
package com.amap.api.location;

public class AMapLocationClientOption {
    boolean once, latest, cache = true, address = true, offset = true;
    long httpTimeOut = 30_000;

    public void setOnceLocation(boolean value) { once = value; }
    public void setOnceLocationLatest(boolean value) { latest = value; }
    public void setLocationCacheEnable(boolean value) { cache = value; }
    public void setNeedAddress(boolean value) { address = value; }
    public void setHttpTimeOut(long value) { httpTimeOut = value; }
    public void setOffset(boolean value) { offset = value; }
}
