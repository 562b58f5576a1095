package com.raldanex.client.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Placed on top of the map while it is disabled: it draws nothing and consumes every touch, so the
 * map can be neither tapped, scrolled, flung nor zoomed.
 */
public class DisableOverlay extends Overlay {

    public DisableOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView) {
        return true;
    }
}
