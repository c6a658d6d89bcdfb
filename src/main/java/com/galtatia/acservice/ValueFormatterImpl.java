/*
 * Formats with String.valueOf, so 2.5 gives "2.5" and 2 gives "2.0".
 */
package com.galtatia.acservice;

public class ValueFormatterImpl implements ValueFormatter {

    @Override
    public String getFormattedValue(double value) {
        return String.valueOf(value);
    }
}
