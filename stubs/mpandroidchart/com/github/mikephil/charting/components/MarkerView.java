// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * A view shown over a highlighted entry, holding the inflated layout. Subclasses fill it in
 * refreshContent. This stand-in has no touch, so the chart never shows it.
 */
public class MarkerView extends RelativeLayout {

    private final MPPointF mOffset = new MPPointF(0f, 0f);
    private LineChart mChart;

    /** Inflates the layout into this view, so subclasses can find its views at once. */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
        measureAndLayout();
    }

    public void setChartView(LineChart chart) {
        // Held strongly here; MPAndroidChart keeps only a weak reference.
        mChart = chart;
    }

    /** Measures and lays out the view again after its content changed. */
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    private void measureAndLayout() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Returns the shift from the entry's position to the view's top left corner, in px. */
    public MPPointF getOffset() {
        return mOffset;
    }
}
