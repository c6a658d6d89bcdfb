/*
 * Keeps the edited profile and four location lists in a SavedStateHandle, so they survive process
 * recreation as well as configuration changes. setEditProfile parses a JSON reply into an
 * EditProfile and stores it under one key, and getEditProfile exposes that key as LiveData, so
 * observers get each new profile. The location lists use their own keys and plain get and set
 * calls. onCleared removes all five keys.
 */
package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileViewModel extends ViewModel {
    private final String TAG = "editProfileViewModel";
    private static final String EDIT_PROFILE = "edit_profile";
    private static final String COUNTRY = "country";
    private static final String PROVINCE = "province";
    private static final String DISTRICT = "district";
    private static final String SUBDISTRICT = "subdistrict";
    /**
     * Set by setEditProfile, but every getter reads from the handle instead.
     */
    private EditProfile mEditProfile;
    private SavedStateHandle mSavedStateHandle;

    public EditProfileViewModel(SavedStateHandle savedStateHandle){
        mSavedStateHandle = savedStateHandle;
    }

    public LiveData<EditProfile> getEditProfile() {
        // Returns LiveData bound to the key; its value is null until setEditProfile succeeds or a
        // value is restored.
        return mSavedStateHandle.getLiveData(EDIT_PROFILE);
    }

    /**
     * All sixteen keys are required. If any is missing or mistyped, the error is logged and the
     * stored profile stays the previous one, because the handle is only written after construction
     * succeeds.
     */
    public void setEditProfile(String response) {
        try {

            final JSONObject jsonObject = new JSONObject(response);
            mEditProfile = new EditProfile(
                    jsonObject.getString("username"),
                    jsonObject.getString("firstname"),
                    jsonObject.getString("lastname"),
                    jsonObject.getString("officename"),
                    jsonObject.getString("country"),
                    jsonObject.getString("province"),
                    jsonObject.getString("district"),
                    jsonObject.getString("subdistrict"),
                    jsonObject.getString("address"),
                    jsonObject.getString("zip"),
                    jsonObject.getDouble("latitude"),
                    jsonObject.getDouble("longitude"),
                    jsonObject.getString("phonenumber"),
                    jsonObject.getString("email"),
                    jsonObject.getInt("mobile_auth"),
                    jsonObject.getInt("email_auth")
            );
            // set also updates the LiveData from getEditProfile through setValue, so this call
            // belongs on the main thread.
            mSavedStateHandle.set(EDIT_PROFILE, mEditProfile);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }
    }

    public List<String> getCountryList() {
        // Returns null when the key was never set; the result is an unchecked cast to
        // List<String>.
        return mSavedStateHandle.get(COUNTRY);
    }

    public void setCountryList(List<String> countryList) {
        mSavedStateHandle.set(COUNTRY, countryList);
    }

    public List<String> getProvinceList() {
        return mSavedStateHandle.get(PROVINCE);
    }

    public void setProvinceList(List<String> provinceList) {
        mSavedStateHandle.set(PROVINCE, provinceList);
    }

    public List<String> getDistrictList() {
        return mSavedStateHandle.get(DISTRICT);
    }

    public void setDistrictList(List<String> districtList) {
        mSavedStateHandle.set(DISTRICT, districtList);
    }

    public List<String> getSubDistrictList() {
        return mSavedStateHandle.get(SUBDISTRICT);
    }

    public void setSubDistrictList(List<String> subDistrictList) {
        mSavedStateHandle.set(SUBDISTRICT, subDistrictList);
    }



    @Override
    protected void onCleared() {
        super.onCleared();
        // Removing the keys drops the saved values so they are not restored once this ViewModel is
        // gone.
        mSavedStateHandle.remove(EDIT_PROFILE);
        mSavedStateHandle.remove(COUNTRY);
        mSavedStateHandle.remove(PROVINCE);
        mSavedStateHandle.remove(DISTRICT);
        mSavedStateHandle.remove(SUBDISTRICT);
        Log.d(TAG, "on cleared called");
    }
}
