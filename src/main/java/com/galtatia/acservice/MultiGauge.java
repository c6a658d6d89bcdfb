/*
 * Extends FullGauge's drawing with up to two extra rings, numbered 1 and 2 for drawGauge. Each
 * ring has its own ranges, bounds, value and background-colour flag. Every setter stores its value
 * and calls invalidate, so the view redraws; drawGauges draws the base gauge first and then each
 * enabled ring over it.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A FullGauge that can draw a second and a third gauge as rings inside the first, one per phase.
 * The text shows only the value set with setValueText. Its default text is smaller than a
 * FullGauge's so that it fits inside the third ring.
 */
public class MultiGauge extends FullGauge {

    /**
     * Bands for ring 1 and ring 2 are kept in the order they were added; nothing sorts them or
     * checks them for overlap.
     */
    private final List<Range> mSecondRanges = new ArrayList<>();
    private final List<Range> mThirdRanges = new ArrayList<>();
    private double mSecondMinValue;
    /**
     * Each ring's scale runs from 0 to 100 until its bounds are set, its value starts at 0, and
     * both rings start disabled.
     */
    private double mSecondMaxValue = 100;
    private double mSecondValue;
    private double mThirdMinValue;
    private double mThirdMaxValue = 100;
    private double mThirdValue;
    private boolean mUseSecondRangeBGColor;
    private boolean mUseThirdRangeBGColor;
    private boolean mEnableSecondGauge;
    private boolean mEnableThirdGauge;

    public MultiGauge(Context context) {
        this(context, null);
    }

    public MultiGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Halves the text size and takes two thirds of the title size that FullGauge set up. For
        // example, 48 px text becomes 24 px and a 36 px title becomes 24 px.
        getTextPaint().setTextSize(getTextPaint().getTextSize() / 2);
        getTitlePaint().setTextSize(getTitlePaint().getTextSize() * 2 / 3);
    }

    public void addSecondRange(Range range) {
        mSecondRanges.add(range);
        invalidate();
    }

    public void addThirdRange(Range range) {
        mThirdRanges.add(range);
        invalidate();
    }

    public void setUseSecondRangeBGColor(boolean useSecondRangeBGColor) {
        mUseSecondRangeBGColor = useSecondRangeBGColor;
        invalidate();
    }

    public void setUseThirdRangeBGColor(boolean useThirdRangeBGColor) {
        mUseThirdRangeBGColor = useThirdRangeBGColor;
        invalidate();
    }

    public void setEnableSecondGauge(boolean enableSecondGauge) {
        mEnableSecondGauge = enableSecondGauge;
        invalidate();
    }

    public void setEnableThirdGauge(boolean enableThirdGauge) {
        mEnableThirdGauge = enableThirdGauge;
        invalidate();
    }

    public void setSecondMinValue(double secondMinValue) {
        mSecondMinValue = secondMinValue;
        invalidate();
    }

    public void setSecondMaxValue(double secondMaxValue) {
        mSecondMaxValue = secondMaxValue;
        invalidate();
    }

    public void setSecondValue(double secondValue) {
        mSecondValue = secondValue;
        invalidate();
    }

    public void setThirdMinValue(double thirdMinValue) {
        mThirdMinValue = thirdMinValue;
        invalidate();
    }

    public void setThirdMaxValue(double thirdMaxValue) {
        mThirdMaxValue = thirdMaxValue;
        invalidate();
    }

    public void setThirdValue(double thirdValue) {
        mThirdValue = thirdValue;
        invalidate();
    }

    /** An offline device is drawn with grey ranges and value arcs. */
    public void setCheckOnline(boolean checkOnline) {
        mCheckOnline = checkOnline;
        invalidate();
    }

    @Override
    protected void drawGauges(Canvas canvas) {
        super.drawGauges(canvas);
        // The rings are drawn after the base gauge, so they paint over it. A disabled ring keeps
        // its settings and appears again with them once it is enabled.
        if (mEnableSecondGauge)
            drawGauge(canvas, 1, mSecondRanges, mUseSecondRangeBGColor, mSecondMinValue, mSecondMaxValue, mSecondValue);
        if (mEnableThirdGauge)
            drawGauge(canvas, 2, mThirdRanges, mUseThirdRangeBGColor, mThirdMinValue, mThirdMaxValue, mThirdValue);
    }
}
