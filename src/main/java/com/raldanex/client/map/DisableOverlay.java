package com.raldanex.client.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Placed on top of the map while it is disabled: it draws nothing and consumes every touch, so the
 * map can be neither tapped, scrolled, flung nor zoomed. MapView stops at a consumed touch before
 * its gesture detector, so no gesture callback reaches any overlay.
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
}
