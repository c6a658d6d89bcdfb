// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.utils;

/**
 * A point in pixels, used for the marker offset.
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
