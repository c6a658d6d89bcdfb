// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

/**
 * A text drawn in the bottom right corner of the chart. Text size is in dp.
 */
public class Description {

    private boolean mEnabled = true;
    private String mText = "Description Label";
    private float mTextSize = 8f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(float size) {
        // Unclamped here; MPAndroidChart clamps to 6..24.
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
