package com.galtatia.acservice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A round gauge: a 270 degree scale from the min to the max value with ticks, the coloured ranges
 * on its outer edge, the value arc inside them, and the value text with the title below it.
 */
public class FullGauge extends View {

    /**
     * Degrees run clockwise from three o'clock: 135 starts at the lower left and 135 + 270 ends at
     * the lower right, leaving the bottom open.
     */
    private static final float START_ANGLE = 135F;
    private static final float SWEEP_ANGLE = 270F;
    /**
     * Ten intervals give 11 ticks, since the loop runs up to i == TICKS.
     */
    private static final int TICKS = 10;

    private final List<Range> mRanges = new ArrayList<>();
    private double mMinValue;
    private double mMaxValue = 100;
    private double mValue;
    private double mValueText;
    private String mTitle = "";
    private boolean mUseRangeBGColor;
    private boolean mDisplayValuePoint;
    private ValueFormatter mFormatter = new ValueFormatterImpl();
    // Only MultiGauge turns this off, to draw its arcs grey.
    protected boolean mCheckOnline = true;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    // Width inside the innermost ring drawn last, which the texts must fit.
    private float mInnerWidth;

    public FullGauge(Context context) {
        this(context, null);
    }

    public FullGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(30 * density);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(15 * density);
    }

    public void addRange(Range range) {
        mRanges.add(range);
        invalidate();
    }

    /** Drops the ranges added so far, so that a view bound again can add its own. */
    public void clearRanges() {
        mRanges.clear();
        invalidate();
    }

    public void setUseRangeBGColor(boolean useRangeBGColor) {
        mUseRangeBGColor = useRangeBGColor;
        invalidate();
    }

    public void setMinValue(double minValue) {
        mMinValue = minValue;
        invalidate();
    }

    public void setMaxValue(double maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
        invalidate();
    }

    /** The number shown as text, kept apart from the value the arc shows. */
    public void setValueText(double valueText) {
        mValueText = valueText;
        invalidate();
    }

    public void setDisplayValuePoint(boolean displayValuePoint) {
        mDisplayValuePoint = displayValuePoint;
        invalidate();
    }

    public void setFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public Paint getTitlePaint() {
        return mTitlePaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must come before the text because it sets mInnerWidth for the scale below.
        drawGauges(canvas);

        // The formatter is used only with the decimal point; otherwise the value is rounded.
        String text = mDisplayValuePoint ? mFormatter.getFormattedValue(mValueText)
                : String.valueOf(Math.round(mValueText));
        float x = getWidth() / 2F;
        // Moving the baseline down by a third of the text size puts the value near the vertical
        // centre.
        float y = getHeight() / 2F + mTextPaint.getTextSize() / 3;
        // Texts wider than the space inside the rings are shrunk about the centre to fit.
        float scale = Math.min(1F, mInnerWidth * 0.9F
                / Math.max(mTextPaint.measureText(text), mTitlePaint.measureText(mTitle)));
        canvas.save();
        // Scaled about the centre so the shrunk text stays centred.
        canvas.scale(scale, scale, x, getHeight() / 2F);
        canvas.drawText(text, x, y, mTextPaint);
        canvas.drawText(mTitle, x, y + mTitlePaint.getTextSize() * 1.2F, mTitlePaint);
        canvas.restore();
    }

    /** Draws the gauge rings; MultiGauge adds its second and third gauges inside. */
    protected void drawGauges(Canvas canvas) {
        drawGauge(canvas, 0, mRanges, mUseRangeBGColor, mMinValue, mMaxValue, mValue);
    }

    /**
     * Draws one gauge as a ring, ring 0 being the outermost: a light grey scale with ticks, the
     * ranges on its outer third when useRangeBGColor, and the value arc on the inner two thirds in
     * the text colour. When offline the ranges and the value arc are grey.
     */
    protected void drawGauge(Canvas canvas, int ring, List<Range> ranges, boolean useRangeBGColor,
                             double min, double max, double value) {
        float size = Math.min(getWidth(), getHeight());
        // Example: a 280 px square view gives a 20 px ring, and ring 1 is inset 10 + 30 = 40 px.
        float width = size / 14F;
        // Half the stroke keeps ring 0 inside the view, since a stroke is centred on the rect
        // edge.
        float inset = width / 2 + ring * width * 1.5F;
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        mRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

        mArcPaint.setStrokeWidth(width);
        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        mArcPaint.setColor(Color.GRAY);
        for (int i = 0; i <= TICKS; i++)
            canvas.drawArc(mRect, START_ANGLE + SWEEP_ANGLE * i / TICKS - 0.5F, 1F, false, mArcPaint);

        if (useRangeBGColor) {
            mArcPaint.setStrokeWidth(width / 3);
            // Pushing the rect out by a third lets the w/3 stroke cover the outer third of the
            // ring, from w/6 to w/2 outside the edge.
            mRect.inset(-width / 3, -width / 3);
            for (Range range : ranges) {
                float from = angle(range.getFrom(), min, max);
                mArcPaint.setColor(mCheckOnline ? range.getColor() : Color.GRAY);
                canvas.drawArc(mRect, START_ANGLE + from, angle(range.getTo(), min, max) - from, false, mArcPaint);
            }
            // Puts the rect back before the value arc is placed.
            mRect.inset(width / 3, width / 3);
        }

        mArcPaint.setStrokeWidth(width * 2 / 3);
        // With the edge moved in w/6 and a 2w/3 stroke, the arc spans from w/2 inside to w/6
        // outside, the inner two thirds.
        mRect.inset(width / 6, width / 6);
        mArcPaint.setColor(mCheckOnline ? mTextPaint.getColor() : Color.GRAY);
        canvas.drawArc(mRect, START_ANGLE, angle(value, min, max), false, mArcPaint);
        // Set by every ring, so the last ring drawn wins. For ring 0 of a 280 px view it is 260 -
        // 2*20/6 - 40/3 = 240 px.
        mInnerWidth = mRect.width() - width * 2 / 3;
    }

    /** Angle from the scale start, kept within the scale; NaN (value == min == max) gives 0. */
    private static float angle(double value, double min, double max) {
        // With max == min, a value above gives +Infinity and is drawn full; a value below gives 0.
        double fraction = (value - min) / (max - min);
        // Example: min 0, max 100 and value 25 give 0.25 * 270 = 67.5 degrees. Values outside the
        // range clamp to 0 or 270.
        return (float) (fraction > 0 ? Math.min(fraction, 1) : 0) * SWEEP_ANGLE;
    }
}
