// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A y axis with its limit lines.
 */
public class YAxis extends AxisBase {

    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private boolean mDrawLimitLinesBehindData;

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        mDrawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return mDrawLimitLinesBehindData;
    }
}
