// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

/**
 * The row of data set labels below the chart, each after a short line in the set's form style.
 * Text size is in dp. The form is only stored: this stand-in draws lines only.
 */
public class Legend {

    public enum LegendForm {
        LINE
    }

    private LegendForm mForm = LegendForm.LINE;
    private float mTextSize = 10f;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public void setTextSize(float size) {
        // Unclamped here; MPAndroidChart clamps to 6..24.
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
