/*
 * Turns a JSON array reply into CustomerList entries and keeps one list across replies, updating
 * it in place rather than replacing it. createServiceList builds the JSONArray and passes it to
 * parseItems. parseItems picks a branch by comparing the reply length with the current list size,
 * and parseJsonObject maps each element's fields. Parse errors are logged, not thrown. The four
 * location lists and the isEmpty flag are plain holders that callers set and read.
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

public class CustomerListViewModel extends ViewModel {
    private static final String TAG = "CustomerListViewModel";
    /**
     * Null until the first parse. After that the same list object is kept and changed, so a
     * reference taken from getCustomerLists sees later replies.
     */
    private List<CustomerList> mCustomerLists;
    /**
     * Changed only through setEmpty; parsing never touches it.
     */
    private boolean isEmpty;
    private List<String> countryList, provinceList, districtList, subDistrictList;



    public CustomerListViewModel(){

    }

    /**
     * Bad JSON, or a missing or wrongly typed field, is logged here. Slots already overwritten
     * before the failing element keep their new values, so the list can hold a mix of old and new
     * entries.
     */
    public void createServiceList(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            parseItems(jsonArray);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }
    }

    public List<CustomerList> getCustomerLists() {
        return mCustomerLists;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public List<String> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<String> countryList) {
        this.countryList = countryList;
    }

    public List<String> getProvinceList() {
        return provinceList;
    }

    public void setProvinceList(List<String> provinceList) {
        this.provinceList = provinceList;
    }

    public List<String> getDistrictList() {
        return districtList;
    }

    public void setDistrictList(List<String> districtList) {
        this.districtList = districtList;
    }

    public List<String> getSubDistrictList() {
        return subDistrictList;
    }

    public void setSubDistrictList(List<String> subDistrictList) {
        this.subDistrictList = subDistrictList;
    }

    private void parseItems(JSONArray jsonArray) throws IOException, JSONException {

        // On the first reply the list is built from scratch, one entry per element in order; an
        // empty reply gives an empty, non-null list.
        if(mCustomerLists == null) {
            mCustomerLists = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                mCustomerLists.add(parseJsonObject(jsonObject));
            }
        }else{
            // Same non-empty length: each slot is overwritten by index, so the list keeps its size
            // and identity.
            if(jsonArray.length() == mCustomerLists.size() && jsonArray.length() > 0){
                for(int y = 0; y < jsonArray.length(); y++){
                    JSONObject jsonObject = jsonArray.getJSONObject(y);
                    mCustomerLists.set(y, parseJsonObject(jsonObject));
                }
            }else{
                // Longer reply: existing slots are overwritten, then the extra elements are
                // appended. For example, size 2 and reply length 3 gives set(0), set(1), add(2).
                if(jsonArray.length() > mCustomerLists.size()){
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if(i < mCustomerLists.size()){
                            mCustomerLists.set(i, parseJsonObject(jsonObject));
                        }else{
                            mCustomerLists.add(parseJsonObject(jsonObject));
                        }

                    }

                }else if(jsonArray.length() < mCustomerLists.size() && jsonArray.length() > 0){
                    // Walks from the end so remove(i) never shifts an index still to be visited.
                    // For example, size 4 and reply length 2 gives remove(3), remove(2), set(1),
                    // set(0).
                    for(int i = (mCustomerLists.size() - 1); i >= 0; i--){
                        Log.i(TAG,"array "+jsonArray.length()+" datas "+mCustomerLists.size());
                        if(i < jsonArray.length()) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            mCustomerLists.set(i, parseJsonObject(jsonObject));
                        }else{
                            mCustomerLists.remove(i);
                        }
                    }

                }else if(jsonArray.length() == 0){
                    // Empty reply: the list is cleared in place, so no stale customer stays.
                    mCustomerLists.clear();
                }
            }

        }
    }

    /**
     * Every key is required. getString and getBoolean throw JSONException when a key is absent or
     * its value doesn't convert, which aborts the rest of the reply.
     */
    private CustomerList parseJsonObject(JSONObject jsonObject) throws JSONException {
        String aliasName =jsonObject.getString("aliasname");
        String apiKey = jsonObject.getString("apikey");
        String country = jsonObject.getString("country");
        String province = jsonObject.getString("province");
        String district =  jsonObject.getString("district");
        String subDistrict = jsonObject.getString("subdistrict");
        boolean blocked = jsonObject.getBoolean("blocked");
        CustomerList customer = new CustomerList();
        customer.setAliasName(aliasName);
        customer.setApiKey(apiKey);
        customer.setCountry(country);
        customer.setProvince(province);
        customer.setDistrict(district);
        customer.setSubDistrict(subDistrict);
        customer.setBlocked(blocked);
        return customer;
    }

    /**
     * Only logs; the list is dropped with the ViewModel.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        Log.d(TAG, "on cleared called");
    }
}
