/*
 * Holds a date string and a JSON data string; the @Parcel annotation lets Parceler copy both
 * fields into an Android Parcel.
 */
package com.galtatia.acservice;

import org.parceler.Parcel;

@Parcel
public class GraphJson {

    private String mDate;

    private String mJsonData;

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getJsonData() {
        return mJsonData;
    }

    public void setJsonData(String jsonData) {
        mJsonData = jsonData;
    }
}
