/*
 * Holds a country's name, its code and a selection flag through plain getters and setters with no
 * checks, so each field keeps whatever was last set.
 */
package com.galtatia.acservice;

public class CountryCode {
    private String mCode;
    private String mCountry;
    private boolean isSelected;

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
