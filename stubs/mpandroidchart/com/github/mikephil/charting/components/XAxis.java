// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

/**
 * The x axis. Its labels are drawn above the chart, as in the library.
 */
public class XAxis extends AxisBase {

    private boolean mAvoidFirstLastClipping;

    /** Keeps the first and last labels inside the view. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
