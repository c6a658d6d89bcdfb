/*
 * Mutable record for one address row: AddressViewModel.parseJsonObject fills every field from one
 * JSON object, and the fragment's row holder reads the fields to fill its views and set the
 * default switch.
 */
package com.galtatia.acservice;

// Address Class that is used by the AddressAdapter
public class AddressProfile {
    private String mAddressId;
    private String mCountry;
    private String mProvince;
    private String mDistrict;
    private String mSubdistrict;
    private String mAddress;
    /**
     * Id of the customer's default address, the same in every item of a list; a row is the default
     * when this equals mAddressId.
     */
    private String mAddressDefault;
    /**
     * When false, the row hides the street address and shows only country down to subdistrict.
     */
    private boolean mAddressPermission;

    public String getAddressId() {
        return mAddressId;
    }

    public void setAddressId(String addressId) {
        mAddressId = addressId;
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

    public String getSubdistrict() {
        return mSubdistrict;
    }

    public void setSubdistrict(String subdistrict) {
        mSubdistrict = subdistrict;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddressDefault() {
        return mAddressDefault;
    }

    /**
     * Called from the switch click on every item in the list, before the server has answered.
     */
    public void setAddressDefault(String addressDefault) {
        mAddressDefault = addressDefault;
    }

    public boolean isAddressPermission() {
        return mAddressPermission;
    }

    public void setAddressPermission(boolean addressPermission) {
        mAddressPermission = addressPermission;
    }
}
