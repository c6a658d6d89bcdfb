package com.galtatia.acservice;

/**
 * A coloured band of a gauge scale, from one value to another.
 */
public class Range {

    /**
     * Colour and both ends start at 0. From and to are not ordered or checked.
     */
    private int mColor;
    private double mFrom;
    private double mTo;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public double getFrom() {
        return mFrom;
    }

    public void setFrom(double from) {
        mFrom = from;
    }

    public double getTo() {
        return mTo;
    }

    public void setTo(double to) {
        mTo = to;
    }
}
