/*
 * Holds one customer's alias, api key, location from country down to sub-district, and a blocked
 * flag, with a getter and setter for each.
 */
package com.galtatia.acservice;

// One row of the customer list
public class CustomerList {
    private String mAliasName;
    private String mApiKey;
    private String mCountry;
    private String mProvince;
    private String mDistrict;
    private String mSubDistrict;
    /**
     * False until setBlocked(true) is called, while the string fields stay null until set.
     */
    private boolean mBlocked;

    public String getAliasName() {
        return mAliasName;
    }

    public void setAliasName(String aliasName) {
        mAliasName = aliasName;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public String getSubDistrict() {
        return mSubDistrict;
    }

    public void setSubDistrict(String subDistrict) {
        mSubDistrict = subDistrict;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }
}
