/*
 * Describes one saved customer: an alias, an API key, a four-level place from country down to
 * subdistrict, a free-text address, a map position and three yes/no flags. Each value is kept
 * exactly as its setter receives it, with no checks.
 */
package com.galtatia.acservice;

// One row of the saved customer list
public class SavedCustomerList {
    /**
     * Every string field reads null until it is set.
     */
    private String mAliasName;
    private String mApiKey;
    private String mCountry;
    private String mProvince;
    private String mDistrict;
    private String mSubDistrict;
    private String mAddressCustomer;
    /**
     * Latitude and longitude read 0.0 until set, so an unset position looks the same as a real
     * point at 0, 0.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * The three flags read false until set, and nothing in this class ties them to the other
     * fields.
     */
    private boolean mAddress;
    private boolean mDevice;
    private boolean mOtherLocations;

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

    public String getAddressCustomer() {
        return mAddressCustomer;
    }

    public void setAddressCustomer(String addressCustomer) {
        mAddressCustomer = addressCustomer;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public boolean isAddress() {
        return mAddress;
    }

    public void setAddress(boolean address) {
        mAddress = address;
    }

    public boolean isDevice() {
        return mDevice;
    }

    public void setDevice(boolean device) {
        mDevice = device;
    }

    public boolean isOtherLocations() {
        return mOtherLocations;
    }

    public void setOtherLocations(boolean otherLocations) {
        mOtherLocations = otherLocations;
    }
}
