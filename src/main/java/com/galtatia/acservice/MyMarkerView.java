/*
 * Chart marker that shows, above a highlighted entry, the time label for that entry's X index and
 * the entry's Y value.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class MyMarkerView extends MarkerView {

    private List<String> mTime;
    private final TextView tvContentUp = findViewById(R.id.tvContentUp);
    private final TextView tvContentBottom = findViewById(R.id.tvContentBottom);

    public MyMarkerView(Context context, int layoutResource, List<String> time) {
        super(context, layoutResource);
        mTime = time;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The X value is cut to an int and used as an index into the time list, so every X must
        // fall within the list's bounds.
        tvContentUp.setText(mTime.get((int) e.getX()));
        tvContentBottom.setText(String.valueOf(e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker horizontally over the point and puts its bottom edge on it, so a 100
        // by 40 view gets offset (-50, -40).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }


}
