/*
 * Holds four place lists, from country down to subdistrict, with plain getters and setters so that
 * they outlive a screen rotation.
 */
package com.galtatia.acservice;

import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Keeps the place lists of the register form across configuration changes.
 */
public class RegisterViewModel extends ViewModel {
    /**
     * Each list is null until set. A getter returns the very object given to its setter, so edits
     * made through it change the kept list.
     */
    private List<String> mCountryList, mProvinceList, mDistrictList, mSubDistrictList;

    public List<String> getCountryList() {
        return mCountryList;
    }

    public void setCountryList(List<String> countryList) {
        mCountryList = countryList;
    }

    public List<String> getProvinceList() {
        return mProvinceList;
    }

    public void setProvinceList(List<String> provinceList) {
        mProvinceList = provinceList;
    }

    public List<String> getDistrictList() {
        return mDistrictList;
    }

    public void setDistrictList(List<String> districtList) {
        mDistrictList = districtList;
    }

    public List<String> getSubDistrictList() {
        return mSubDistrictList;
    }

    public void setSubDistrictList(List<String> subDistrictList) {
        mSubDistrictList = subDistrictList;
    }
}
