// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Settings shared by the x and y axes: label formatter, grid dashes, granularity and bounds.
 */
public abstract class AxisBase {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("0.##");

    private boolean mEnabled = true;
    private IAxisValueFormatter mValueFormatter = (value, axis) -> DEFAULT_FORMAT.format(value);
    private DashPathEffect mGridDashPathEffect;
    /**
     * The stub chart always applies this; MPAndroidChart applies granularity only once it is set
     * or enabled.
     */
    private float mGranularity = 1f;
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private float mAxisMinimum;
    private float mAxisMaximum;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** Returns the formatter given, or by default one that prints at most two decimals. */
    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Dash lengths and phase are in px. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    /** Sets the smallest distance between two labels, in axis units. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * Takes the data bounds for the minimum and maximum that were not set. An empty range is
     * widened by 1 on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) {
            mAxisMinimum = dataMin;
        }
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax;
        }
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMinimum -= 1f;
            mAxisMaximum += 1f;
        }
    }
}
