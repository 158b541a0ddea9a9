// Stand-in for the AMap SDK (a map renderer and location device that can't be had here): the map's controls, which draw nothing here.
package com.amap.api.maps;

public class UiSettings {
    boolean zoomControls = true, scaleControls, rotateGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
