/*
 * Holds the parsed saved-customer list for SavedCustomerFragment and keeps it across configuration
 * changes. createServiceList parses a JSON array reply, and parseItems updates one long-lived list
 * in place to the new length, so an adapter holding that list sees every change. The empty flag is
 * set by the fragment and read when its view is restored.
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

public class SavedCustomerListViewModel extends ViewModel {

    /**
     * Null until the first successful parse; after that the same object is reused.
     */
    private List<SavedCustomerList> mCustomerLists;
    private boolean isEmpty;

    private static final String TAG = "SavedCustomerViewModel";

    public void createServiceList(String jsonString){
        try {
            // A parse error is logged and not rethrown; rows already replaced before the failing
            // element keep their new values.
            JSONArray itemsArray = new JSONArray(jsonString);
            parseItems(itemsArray);
        } catch (IOException ioE) {
            Log.e(TAG, "Failed to parse JSONArray", ioE);
        } catch (JSONException jsonE) {
            Log.e(TAG, "Failed to parse JSONObject", jsonE);
        }
    }

    public List<SavedCustomerList> getCustomerLists() {
        return mCustomerLists;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    /**
     * Brings the list to the array's length while keeping the same object: existing indices are
     * overwritten, extra items are appended and surplus rows are removed.
     */
    private void parseItems(JSONArray serviceArray)
            throws IOException, JSONException {
        if (mCustomerLists == null) {
            mCustomerLists = new ArrayList<>();
            for (int i = 0; i < serviceArray.length(); i++) {
                JSONObject jsonObject = serviceArray.getJSONObject(i);
                mCustomerLists.add(parseJsonObject(jsonObject));
            }
        } else {

            if (serviceArray.length() == mCustomerLists.size() && serviceArray.length() > 0) {

                for (int i = 0; i < serviceArray.length(); i++) {
                    JSONObject jsonObject = serviceArray.getJSONObject(i);
                    mCustomerLists.set(i, parseJsonObject(jsonObject));
                }

            } else if (serviceArray.length() > mCustomerLists.size()) {

                // Growing, e.g. from 3 rows to 5 items: indices 0 to 2 are set, then items 3 and 4
                // are appended in order.
                for (int i = 0; i < serviceArray.length(); i++) {
                    JSONObject jsonObject = serviceArray.getJSONObject(i);
                    if (i < mCustomerLists.size()) {
                        mCustomerLists.set(i, parseJsonObject(jsonObject));
                    } else {
                        mCustomerLists.add(parseJsonObject(jsonObject));
                    }
                }

            } else if (serviceArray.length() < mCustomerLists.size() && serviceArray.length() > 0) {

                // Shrinking walks from the end, so a removal never shifts an index still to be
                // visited; e.g. from 5 rows to 2 items it removes 4, 3 and 2, then sets 1 and 0.
                for (int i = mCustomerLists.size() - 1; i >= 0; i--) {
                    Log.i(TAG, "array " + serviceArray.length() + " datas " + mCustomerLists.size());
                    if (i < serviceArray.length()) {
                        JSONObject jsonObject = serviceArray.getJSONObject(i);
                        mCustomerLists.set(i, parseJsonObject(jsonObject));
                    } else {
                        mCustomerLists.remove(i);
                    }
                }
            } else if (serviceArray.length() == 0) {
                // An empty reply clears the list in place, since the adapter holds this object.
                mCustomerLists.clear();
            }
        }
    }

    /**
     * Each key must be present with a fitting type; otherwise the org.json getters throw
     * JSONException, which createServiceList logs.
     */
    private SavedCustomerList parseJsonObject(JSONObject jsonObject) throws JSONException {
        SavedCustomerList savedCustomerList = new SavedCustomerList();
        savedCustomerList.setAliasName(jsonObject.getString("aliasname"));
        savedCustomerList.setApiKey(jsonObject.getString("apikey"));
        savedCustomerList.setCountry(jsonObject.getString("country"));
        savedCustomerList.setProvince(jsonObject.getString("province"));
        savedCustomerList.setDistrict(jsonObject.getString("district"));
        savedCustomerList.setSubDistrict(jsonObject.getString("subdistrict"));
        savedCustomerList.setAddressCustomer(jsonObject.getString("address"));
        savedCustomerList.setLatitude(jsonObject.getDouble("latitude"));
        savedCustomerList.setLongitude(jsonObject.getDouble("longitude"));
        // These three permission flags decide which action icons the fragment enables.
        savedCustomerList.setAddress(jsonObject.getBoolean("addressPermission"));
        savedCustomerList.setDevice(jsonObject.getBoolean("devicePermission"));
        savedCustomerList.setOtherLocations(jsonObject.getBoolean("otherLocations"));

        return savedCustomerList;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
