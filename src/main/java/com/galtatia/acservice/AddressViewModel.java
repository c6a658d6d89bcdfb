/*
 * Keeps the parsed address list across configuration changes. createAddressList parses a JSON
 * array and merges it into a single list object that stays the same from the first parse on,
 * because the fragment's adapter holds a reference to it and is only notified of changes. The list
 * is null until the first successful parse.
 */
package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressViewModel extends ViewModel {
    private final String TAG = "addressViewModel";
    private List<AddressProfile> mAddressProfileList;

    public AddressViewModel() {
    }

    public List<AddressProfile> getAddressProfile() {
        return mAddressProfileList;
    }

    /**
     * Replacing the list object here leaves any adapter built on the old list showing stale rows.
     */
    public void setAddressProfileList(List<AddressProfile> addressProfileList) {
        mAddressProfileList = addressProfileList;
    }

    public void createAddressList(String addressList) {
        // Parse errors are logged and swallowed, and items replaced before a failing element stay
        // replaced.
        try {
            JSONArray items = new JSONArray(addressList);
            parseItems(items);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }
    }

    private void parseItems(JSONArray jsonBody) throws IOException, JSONException {
        // On the first response the list is built fresh; an empty array gives an empty list that
        // is not null.
        if (mAddressProfileList == null) {
            mAddressProfileList = new ArrayList<>();
            for (int i = 0; i < jsonBody.length(); i++) {
                JSONObject jsonItem = jsonBody.getJSONObject(i);
                AddressProfile address = parseJsonObject(jsonItem);
                mAddressProfileList.add(address);
            }
        } else {
            // An empty response while a list already exists clears it in place, so no deleted
            // address stays shown.
            if (jsonBody.length() == mAddressProfileList.size() && jsonBody.length() > 0) {
                // When the lengths match, each position is overwritten with a new object.
                for (int i = 0; i < jsonBody.length(); i++) {
                    JSONObject jsonItem = jsonBody.getJSONObject(i);
                    AddressProfile address = parseJsonObject(jsonItem);
                    mAddressProfileList.set(i, address);
                }
            } else if (jsonBody.length() > mAddressProfileList.size()) {
                // For a longer response, existing positions are overwritten and the rest appended:
                // 3 items and 5 in the array set positions 0 to 2 and add 3 and 4.
                for (int i = 0; i < jsonBody.length(); i++) {
                    JSONObject jsonItem = jsonBody.getJSONObject(i);
                    if (i < mAddressProfileList.size()) {
                        AddressProfile address = parseJsonObject(jsonItem);
                        mAddressProfileList.set(i, address);
                    } else {
                        AddressProfile address = parseJsonObject(jsonItem);
                        mAddressProfileList.add(address);
                    }
                }
            } else if (jsonBody.length() < mAddressProfileList.size() && jsonBody.length() > 0) {
                // Walking from the end lets remove(i) drop the tail without shifting indices still
                // to visit: 5 items and 2 in the array remove 4, 3 and 2, then set 1 and 0.
                for (int i = mAddressProfileList.size() - 1; i >= 0; i--) {
                    Log.i(TAG, "array " + jsonBody.length() + " datas " + mAddressProfileList.size());
                    if (i < jsonBody.length()) {
                        JSONObject jsonItem = jsonBody.getJSONObject(i);
                        AddressProfile address = parseJsonObject(jsonItem);
                        mAddressProfileList.set(i, address);
                    } else {
                        mAddressProfileList.remove(i);
                    }
                }
            } else if (jsonBody.length() == 0) {
                mAddressProfileList.clear();
            }
        }
    }

    private AddressProfile parseJsonObject(JSONObject object) throws JSONException {
        AddressProfile addressProfile = new AddressProfile();
        // getString throws JSONException when a key is missing, which stops the whole parse; it
        // turns non-string values into text.
        addressProfile.setAddressId(object.getString("address_id"));
        addressProfile.setCountry(object.getString("country"));
        addressProfile.setProvince(object.getString("province"));
        addressProfile.setDistrict(object.getString("district"));
        addressProfile.setSubdistrict(object.getString("subdistrict"));
        addressProfile.setAddress(object.getString("address"));
        addressProfile.setAddressDefault(object.getString("address_default"));
        // getBoolean accepts a JSON boolean or the strings true and false in any case.
        addressProfile.setAddressPermission(object.getBoolean("address_permission"));
        return addressProfile;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
