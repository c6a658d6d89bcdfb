// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart: x labels on top, y labels on the left (and right, if enabled), grid lines,
 * limit lines, each data set as a polyline with circles, the legend and the description at the
 * bottom. Everything is drawn within the axis bounds. The marker, touch, drag, zoom, grid
 * background and viewport settings are only stored: the whole x range is always drawn.
 */
public class LineChart extends View {

    private static final float AXIS_TEXT_SIZE = 10f;
    private static final float PAD = 6f;
    private static final int Y_LABEL_COUNT = 6;

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private LineData mData;
    private MarkerView mMarker;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewX;
    private float mDensity;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /** Takes the axis bounds from the data again and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
            mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
            mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        }
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    public void moveViewToX(float xValue) {
        mViewX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        mDensity = getResources().getDisplayMetrics().density;
        float pad = PAD * mDensity;
        float textSize = AXIS_TEXT_SIZE * mDensity;
        mContent.set(pad + yLabelWidth(mAxisLeft), mXAxis.isEnabled() ? textSize + 2 * pad : pad,
                getWidth() - pad - yLabelWidth(mAxisRight),
                getHeight() - mLegend.getTextSize() * mDensity - 2 * pad);

        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);

        canvas.save();
        canvas.clipRect(mContent);
        if (mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawDataSet(canvas, mData.getDataSetByIndex(i));
        }
        if (!mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        canvas.restore();

        drawLegend(canvas);
        if (mDescription.isEnabled()) {
            setText(Color.BLACK, mDescription.getTextSize(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - pad, getHeight() - pad, mTextPaint);
        }
    }

    private float toX(float x) {
        float min = mXAxis.getAxisMinimum();
        return mContent.left + (x - min) / (mXAxis.getAxisMaximum() - min) * mContent.width();
    }

    private float toY(YAxis axis, float y) {
        float min = axis.getAxisMinimum();
        return mContent.bottom - (y - min) / (axis.getAxisMaximum() - min) * mContent.height();
    }

    private void setStroke(int color, float widthDp, DashPathEffect dash) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(widthDp * mDensity);
        mLinePaint.setPathEffect(dash);
    }

    private void setText(int color, float sizeDp, Paint.Align align) {
        mTextPaint.setColor(color);
        mTextPaint.setTextSize(sizeDp * mDensity);
        mTextPaint.setTextAlign(align);
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }

    /** Returns the room the axis labels take beside the content, padding included. */
    private float yLabelWidth(YAxis axis) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        setText(Color.BLACK, AXIS_TEXT_SIZE, Paint.Align.LEFT);
        return Math.max(mTextPaint.measureText(label(axis, axis.getAxisMinimum())),
                mTextPaint.measureText(label(axis, axis.getAxisMaximum()))) + PAD * mDensity;
    }

    /** Draws labels above the content, at least one granularity step apart and not overlapping. */
    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        float min = mXAxis.getAxisMinimum();
        float max = mXAxis.getAxisMaximum();
        setText(Color.BLACK, AXIS_TEXT_SIZE, Paint.Align.CENTER);
        float labelWidth = mTextPaint.measureText(label(mXAxis, min)) + 2 * PAD * mDensity;
        float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
        while ((max - min) / step * labelWidth > mContent.width()) {
            step *= 2;
        }
        for (float x = (float) Math.ceil(min / step) * step; x <= max; x += step) {
            float px = toX(x);
            setStroke(Color.LTGRAY, 1f, mXAxis.getGridDashPathEffect());
            canvas.drawLine(px, mContent.top, px, mContent.bottom, mLinePaint);
            String text = label(mXAxis, x);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mTextPaint.measureText(text) / 2;
                px = Math.max(half, Math.min(getWidth() - half, px));
            }
            canvas.drawText(text, px, mContent.top - PAD * mDensity, mTextPaint);
        }
        setStroke(Color.GRAY, 1f, null);
        canvas.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mLinePaint);
    }

    /** Draws evenly spaced labels from the axis minimum to its maximum, with grid lines. */
    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        float labelX = left ? mContent.left - PAD * mDensity / 2 : mContent.right + PAD * mDensity / 2;
        setText(Color.BLACK, AXIS_TEXT_SIZE, left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            // Labels fall at exact fifths of the range, not at the rounded steps MPAndroidChart
            // picks: from 0 to 7 they read 0, 1.4, 2.8, 4.2, 5.6 and 7.
            float y = min + (max - min) * i / (Y_LABEL_COUNT - 1);
            float py = toY(axis, y);
            setStroke(Color.LTGRAY, 1f, axis.getGridDashPathEffect());
            canvas.drawLine(mContent.left, py, mContent.right, py, mLinePaint);
            canvas.drawText(label(axis, y), labelX, py + mTextPaint.getTextSize() / 3, mTextPaint);
        }
        float edge = left ? mContent.left : mContent.right;
        setStroke(Color.GRAY, 1f, null);
        canvas.drawLine(edge, mContent.top, edge, mContent.bottom, mLinePaint);
    }

    private void drawLimitLines(Canvas canvas) {
        // Only the left axis's limit lines are drawn here, while MPAndroidChart also draws those
        // of the right axis.
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = toY(mAxisLeft, line.getLimit());
            setStroke(line.getLineColor(), line.getLineWidth(), line.getDashPathEffect());
            canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            setText(Color.BLACK, line.getTextSize(), Paint.Align.RIGHT);
            float gap = (line.getLineWidth() + 2f) * mDensity;
            // Any position but RIGHT_TOP puts the label below the line at its right end, so the
            // left positions are not honoured as they are in MPAndroidChart.
            float baseline = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    ? y - gap : y + gap + mTextPaint.getTextSize();
            canvas.drawText(line.getLabel(), mContent.right - line.getXOffset() * mDensity,
                    baseline, mTextPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        mPath.reset();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                // Every set is plotted against the left axis and the right axis only shows labels,
                // whereas MPAndroidChart scales each set by the axis it depends on.
                mPath.moveTo(toX(e.getX()), toY(mAxisLeft, e.getY()));
            } else {
                mPath.lineTo(toX(e.getX()), toY(mAxisLeft, e.getY()));
            }
        }
        setStroke(set.getColor(), set.getLineWidth(), set.getDashPathEffect());
        canvas.drawPath(mPath, mLinePaint);

        float radius = set.getCircleRadius() * mDensity;
        mLinePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toX(e.getX());
            float y = toY(mAxisLeft, e.getY());
            mLinePaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, mLinePaint);
            if (set.isDrawCircleHoleEnabled()) {
                mLinePaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2, mLinePaint);
            }
        }
    }

    /** Draws each data set's form and label in one row at the bottom left. */
    private void drawLegend(Canvas canvas) {
        float pad = PAD * mDensity;
        float x = pad;
        float baseline = getHeight() - pad;
        setText(Color.BLACK, mLegend.getTextSize(), Paint.Align.LEFT);
        float middle = baseline - mTextPaint.getTextSize() / 3;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            float form = set.getFormSize() * mDensity;
            setStroke(set.getColor(), set.getFormLineWidth(), set.getFormLineDashEffect());
            // The form is always drawn as a line, where MPAndroidChart draws the legend's chosen
            // form, a square by default.
            canvas.drawLine(x, middle, x + form, middle, mLinePaint);
            x += form + pad / 2;
            canvas.drawText(set.getLabel(), x, baseline, mTextPaint);
            x += mTextPaint.measureText(set.getLabel()) + 2 * pad;
        }
    }
}
