/*
 * Parses a JSON array reply into AirConditionerData readings and keeps one list that later replies
 * update in place. createHeadersInfo builds the array and calls parseItems, which chooses between
 * rebuilding, overwriting, appending or trimming by comparing lengths. parseJsonObject maps one
 * element. Unlike the customer parsing, there is no branch for an empty reply once the list
 * exists, so such a reply leaves the list as it was. Parse errors are logged and can leave earlier
 * slots already updated.
 */
package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragmentViewModel extends ViewModel {
    private final String TAG = "deviceViewModel";
    /**
     * Null until the first parse or a setAirConditionerDatas call. After that, parses change this
     * same object.
     */
    private List<AirConditionerData> mAirConditionerDatas;


    public DeviceFragmentViewModel(){

    }

    /**
     * JSON errors are caught and logged. The list keeps whatever slots were written before the
     * failing element.
     */
    public void createHeadersInfo(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            parseItems(jsonArray);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }
    }




    public List<AirConditionerData> getAirConditionerDatas() {
        return mAirConditionerDatas;
    }

    /**
     * Replaces the held list. A later parse then mutates the list passed in, or rebuilds from
     * scratch if null was passed.
     */
    public void setAirConditionerDatas(List<AirConditionerData> airConditionerDatas) {
        mAirConditionerDatas = airConditionerDatas;
    }


    @Override
    protected void onCleared() {
        super.onCleared();



        Log.d(TAG, "on cleared called");
    }

    private void parseItems(JSONArray jsonArray) throws IOException, JSONException {
        // First reply: a new list with one entry per element, in reply order.
        if(mAirConditionerDatas == null) {
            mAirConditionerDatas = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                mAirConditionerDatas.add(parseJsonObject(jsonObject));
            }
        }else{
            // Equal non-empty length: each slot is overwritten by index.
            if(jsonArray.length() == mAirConditionerDatas.size() && jsonArray.length() > 0){
                for(int y = 0; y < jsonArray.length(); y++){
                    JSONObject jsonObject = jsonArray.getJSONObject(y);
                    mAirConditionerDatas.set(y, parseJsonObject(jsonObject));
                }
            }else{
                // Longer reply: existing slots are overwritten and the rest appended. For example,
                // size 1 and reply length 3 gives set(0), add(1), add(2).
                if(jsonArray.length() > mAirConditionerDatas.size()){
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if(i < mAirConditionerDatas.size()){
                            mAirConditionerDatas.set(i, parseJsonObject(jsonObject));
                        }else{
                            mAirConditionerDatas.add(parseJsonObject(jsonObject));
                        }

                    }

                }else if(jsonArray.length() < mAirConditionerDatas.size() && jsonArray.length() > 0){
                    // Backwards walk keeps indices stable while removing. For example, size 3 and
                    // reply length 1 gives remove(2), remove(1), set(0).
                    for(int i = (mAirConditionerDatas.size() - 1); i >= 0; i--){
                        Log.i(TAG,"array "+jsonArray.length()+" datas "+mAirConditionerDatas.size());
                        if(i < jsonArray.length()) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            mAirConditionerDatas.set(i, parseJsonObject(jsonObject));
                        }else{
                            mAirConditionerDatas.remove(i);
                        }
                    }

                }
            }

        }
    }

    /**
     * Required keys are id, phase, period, total, setting, temperature, online and permission; any
     * one missing throws JSONException. remark and the amps, volt, power and freq readings, each
     * with R, S and T variants, are optional and are left unset here when absent.
     */
    private AirConditionerData parseJsonObject(JSONObject jsonObject) throws JSONException {
        AirConditionerData airConditionerData = new AirConditionerData();
        airConditionerData.setDeviceId(jsonObject.getString("id"));
        airConditionerData.setPhase(jsonObject.getInt("phase"));
            if(jsonObject.has("remark")) {
                airConditionerData.setRemark(jsonObject.getString("remark"));
            }
        airConditionerData.setPeriodTime(jsonObject.getLong("period"));
        airConditionerData.setTotalTime(jsonObject.getLong("total"));
        airConditionerData.setSettingHours(jsonObject.getLong("setting"));

        if(jsonObject.has("amps")) {
            // BigDecimal.valueOf goes through the double's decimal string, then floatValue narrows
            // to float. For example, 230.5 stays 230.5f, while values with more digits than a
            // float holds are rounded.
            airConditionerData.setAmpsValue(BigDecimal.valueOf(jsonObject.getDouble("amps")).floatValue());
        }
        if(jsonObject.has("ampsR")){
            airConditionerData.setAmpsValueR(BigDecimal.valueOf(jsonObject.getDouble("ampsR")).floatValue());
        }
        if(jsonObject.has("ampsS")){
            airConditionerData.setAmpsValueS(BigDecimal.valueOf(jsonObject.getDouble("ampsS")).floatValue());
        }
        if(jsonObject.has("ampsT")){
            airConditionerData.setAmpsValueT(BigDecimal.valueOf(jsonObject.getDouble("ampsT")).floatValue());
        }

        if(jsonObject.has("volt")) {
            airConditionerData.setVoltValue(BigDecimal.valueOf(jsonObject.getDouble("volt")).floatValue());
        }
        if(jsonObject.has("voltR")){
            airConditionerData.setVoltValueR(BigDecimal.valueOf(jsonObject.getDouble("voltR")).floatValue());
        }
        if(jsonObject.has("voltS")){
            airConditionerData.setVoltValueS(BigDecimal.valueOf(jsonObject.getDouble("voltS")).floatValue());
        }
        if(jsonObject.has("voltT")){
            airConditionerData.setVoltValueT(BigDecimal.valueOf(jsonObject.getDouble("voltT")).floatValue());
        }
        if(jsonObject.has("power")) {
            airConditionerData.setPowerValue(BigDecimal.valueOf(jsonObject.getDouble("power")).floatValue());
        }
        if(jsonObject.has("powerR")){
            airConditionerData.setPowerValueR(BigDecimal.valueOf(jsonObject.getDouble("powerR")).floatValue());
        }
        if(jsonObject.has("powerS")){
            airConditionerData.setPowerValueS(BigDecimal.valueOf(jsonObject.getDouble("powerS")).floatValue());
        }
        if(jsonObject.has("powerT")){
            airConditionerData.setPowerValueT(BigDecimal.valueOf(jsonObject.getDouble("powerT")).floatValue());
        }
        if(jsonObject.has("freq")) {
            airConditionerData.setFrequencyValue(BigDecimal.valueOf(jsonObject.getDouble("freq")).floatValue());
        }
        if(jsonObject.has("freqR")){
            airConditionerData.setFrequencyValueR(BigDecimal.valueOf(jsonObject.getDouble("freqR")).floatValue());
        }
        if(jsonObject.has("freqS")){
            airConditionerData.setFrequencyValueS(BigDecimal.valueOf(jsonObject.getDouble("freqS")).floatValue());

        }
        if(jsonObject.has("freqT")){
            airConditionerData.setFrequencyValueT(BigDecimal.valueOf(jsonObject.getDouble("freqT")).floatValue());
        }
        // Unlike the electrical readings, temperature is mandatory.
        airConditionerData.setTemperature(BigDecimal.valueOf(jsonObject.getDouble("temperature")).floatValue());
        // The "online" flag is stored through setOnlineTime and "permission" through setHistory.
        airConditionerData.setOnlineTime(jsonObject.getBoolean("online"));
        airConditionerData.setHistory(jsonObject.getBoolean("permission"));

        return airConditionerData;

    }








}
