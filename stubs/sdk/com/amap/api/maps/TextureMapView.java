// Stand-in for the AMap SDK (a map renderer and location device that can't be had here): a plain view over an AMap: a tap
// reports the point under the finger, a drag pans the camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Unlike the AMap view, which draws map tiles, this view paints only a flat color, leaves its
 * lifecycle methods empty and maps pixels to degrees linearly rather than through the map's
 * projection.
 */
public class TextureMapView extends View {
    private final AMap map = new AMap();
    private float downX, downY, lastX, lastY;
    private boolean dragged;

    public TextureMapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4));
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle state) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle state) {
    }

    private LatLng at(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double step = map.degreesPerPixel();
        return new LatLng(camera.target.latitude - (y - getHeight() / 2f) * step,
                camera.target.longitude + (x - getWidth() / 2f) * step);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 16;
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    if (map.clickListener != null) map.clickListener.onMapClick(at(event.getX(), event.getY()));
                } else {
                    float zoom = map.getCameraPosition().zoom;
                    map.move(new CameraPosition(at(getWidth() / 2f - (lastX - downX), getHeight() / 2f - (lastY - downY)), zoom));
                }
                return true;
            default:
                return true;
        }
    }
}
