// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

/**
 * What LineData and LineChart read from a line data set. Sizes are in dp, dashes in px.
 */
public interface ILineDataSet {

    int getEntryCount();
    Entry getEntryForIndex(int index);
    boolean addEntry(Entry e);
    String getLabel();
    int getColor();
    float getLineWidth();
    DashPathEffect getDashPathEffect();
    int getCircleColor();
    float getCircleRadius();
    boolean isDrawCircleHoleEnabled();
    float getFormSize();
    float getFormLineWidth();
    DashPathEffect getFormLineDashEffect();
}
