// Small stand-in replacement for MPAndroidChart, written for this app.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted point, passed to MarkerView.refreshContent. This stand-in has no touch, so it
 * never makes one and the class holds nothing.
 */
public class Highlight {
}
