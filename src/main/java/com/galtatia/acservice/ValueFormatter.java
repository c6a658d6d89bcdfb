/*
 * Turns a double into display text; each implementation chooses the format.
 */
package com.galtatia.acservice;

public interface ValueFormatter {

    public String getFormattedValue(double value);

}
