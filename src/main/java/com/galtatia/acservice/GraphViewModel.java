/*
 * Parses a JSON array of readings into three parallel lists of GraphJson, one each for amps, volts
 * and power, and also holds sixteen float tolerance values that parsing never touches.
 * createHeadersInfo turns the response text into a JSONArray and hands it to parseItems, which
 * reads each element as an object whose key names an array of at least three inner arrays, taken
 * in order as the amps, volt and power series. After the first load the lists are changed in
 * place, by overwriting, appending or trimming entries to match the new array's length, so
 * references taken from the getters see new data unless a full rebuild replaces the lists.
 */
package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphViewModel extends ViewModel {

    private final String TAG = "graphViewModel";

    /**
     * Index i in all three lists comes from the same array element and carries the same date
     * string; parseItems rebuilds all three when their sizes drift apart.
     */
    private List<GraphJson>  mGraphJsonsAmps;
    private List<GraphJson>  mGraphJsonsVolt;
    private List<GraphJson>  mGraphJsonsPower;

    /**
     * These top and bottom bounds for amps and volts start at 0 and are only read and written
     * through their getters and setters.
     */
    private float mTopAmpsTolerance;
    private float mBotAmpsTolerance;
    private float mTopAmpsRTolerance;
    private float mBotAmpsRTolerance;
    private float mTopAmpsSTolerance;
    private float mBotAmpsSTolerance;
    private float mTopAmpsTTolerance;
    private float mBotAmpsTTolerance;

    private float mTopVoltTolerance;
    private float mBotVoltTolerance;
    private float mTopVoltRTolerance;
    private float mBotVoltRTolerance;
    private float mTopVoltSTolerance;
    private float mBotVoltSTolerance;
    private float mTopVoltTTolerance;
    private float mBotVoltTTolerance;


    public GraphViewModel() {
    }

    /**
     * Any JSONException, from malformed text or from an element of the wrong shape, is caught and
     * logged here. parseItems may already have changed some entries by then, so the lists can hold
     * a mix of old and new data.
     */
    public void createHeadersInfo(String response) {

        try {
            JSONArray array = new JSONArray(response);
            parseItems(array);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }

    }

    /**
     * Returns the live list, not a copy, and null before the first successful parse; parseItems
     * later changes this same object unless it rebuilds.
     */
    public List<GraphJson> getGraphJsonsAmps() {
        return mGraphJsonsAmps;
    }

    /**
     * Passing null, or a list whose size differs from the other two, makes the next parse discard
     * all three lists and build new ones.
     */
    public void setGraphJsonsAmps(List<GraphJson> graphJsons) {
        mGraphJsonsAmps = graphJsons;
    }

    public List<GraphJson> getGraphJsonsVolt() {
        return mGraphJsonsVolt;
    }

    public void setGraphJsonsVolt(List<GraphJson> graphJsons) {
        mGraphJsonsVolt= graphJsons;
    }

    public List<GraphJson> getGraphJsonsPower() {
        return mGraphJsonsPower;
    }

    public void setGraphJsonsPower(List<GraphJson> graphJsons) {
        mGraphJsonsPower= graphJsons;
    }

    public float getTopAmpsTolerance() {
        return mTopAmpsTolerance;
    }

    public void setTopAmpsTolerance(float tolerance) {
        mTopAmpsTolerance= tolerance;
    }

    public float getBotAmpsTolerance() {
        return mBotAmpsTolerance;
    }

    public void setBotAmpsTolerance(float tolerance) {
        mBotAmpsTolerance= tolerance;
    }

    public float getTopAmpsRTolerance() {
        return mTopAmpsRTolerance;
    }

    public void setTopAmpsRTolerance(float tolerance) {
        mTopAmpsRTolerance= tolerance;
    }

    public float getBotAmpsRTolerance() {
        return mBotAmpsRTolerance;
    }

    public void setBotAmpsRTolerance(float tolerance) {
        mBotAmpsRTolerance= tolerance;
    }

    public float getTopAmpsSTolerance() {
        return mTopAmpsSTolerance;
    }

    public void setTopAmpsSTolerance(float tolerance) {
        mTopAmpsSTolerance= tolerance;
    }

    public float getBotAmpsSTolerance() {
        return mBotAmpsSTolerance;
    }

    public void setBotAmpsSTolerance(float tolerance) {
        mBotAmpsSTolerance= tolerance;
    }

    public float getTopAmpsTTolerance() {
        return mTopAmpsTTolerance;
    }

    public void setTopAmpsTTolerance(float tolerance) {
        mTopAmpsTTolerance= tolerance;
    }

    public float getBotAmpsTTolerance() {
        return mBotAmpsTTolerance;
    }

    public void setBotAmpsTTolerance(float tolerance) {
        mBotAmpsTTolerance= tolerance;
    }

    public float getTopVoltTolerance() {
        return mTopVoltTolerance;
    }

    public void setTopVoltTolerance(float tolerance) {
        mTopVoltTolerance= tolerance;
    }

    public float getBotVoltTolerance() {
        return mBotVoltTolerance;
    }

    public void setBotVoltTolerance(float tolerance) {
        mBotVoltTolerance= tolerance;
    }

    public float getTopVoltRTolerance() {
        return mTopVoltRTolerance;
    }

    public void setTopVoltRTolerance(float tolerance) {
        mTopVoltRTolerance= tolerance;
    }

    public float getBotVoltRTolerance() {
        return mBotVoltRTolerance;
    }

    public void setBotVoltRTolerance(float tolerance) {
        mBotVoltRTolerance= tolerance;
    }

    public float getTopVoltSTolerance() {
        return mTopVoltSTolerance;
    }

    public void setTopVoltSTolerance(float tolerance) {
        mTopVoltSTolerance= tolerance;
    }

    public float getBotVoltSTolerance() {
        return mBotVoltSTolerance;
    }

    public void setBotVoltSTolerance(float tolerance) {
        mBotVoltSTolerance= tolerance;
    }

    public float getTopVoltTTolerance() {
        return mTopVoltTTolerance;
    }

    public void setTopVoltTTolerance(float tolerance) {
        mTopVoltTTolerance= tolerance;
    }

    public float getBotVoltTTolerance() {
        return mBotVoltTTolerance;
    }

    public void setBotVoltTTolerance(float tolerance) {
        mBotVoltTTolerance= tolerance;
    }

    /**
     * Chooses one of four paths by comparing array.length() with the list sizes. Each element is
     * expected to look like {"key": [[amps...], [volts...], [power...]]}.
     */
    private void parseItems(JSONArray array) throws IOException, JSONException {

        // The first load, or any load after a list was left null or the lists were left of
        // unequal lengths by an element with fewer than three inner arrays, rebuilds all three
        // lists from scratch, appending in array order.
        if(mGraphJsonsAmps == null || mGraphJsonsVolt == null || mGraphJsonsPower == null
                || mGraphJsonsVolt.size() != mGraphJsonsAmps.size() || mGraphJsonsPower.size() != mGraphJsonsAmps.size()) {
            mGraphJsonsAmps = new ArrayList<>();
            mGraphJsonsVolt = new ArrayList<>();
            mGraphJsonsPower = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                Iterator<String> keys = jsonObject.keys();

                GraphJson graphJsonAmps = new GraphJson();
                GraphJson graphJsonVolt = new GraphJson();
                GraphJson graphJsonPower = new GraphJson();

                // Each key overwrites the one before, so the date kept is whichever key the
                // iterator yields last; with a single key it is that key.
                while (keys.hasNext()) {
                    graphJsonAmps.setDate(keys.next());
                }

                // getJSONArray throws JSONException if the value under the key is not an array,
                // and each getJSONArray(n) below throws if there are fewer than n + 1 inner
                // arrays.
                JSONArray seriesArray = jsonObject.getJSONArray(graphJsonAmps.getDate());

                // Inner array 0 feeds amps, 1 volts and 2 power, each stored as its JSON text; the
                // volt and power entries reuse the amps date.
                graphJsonAmps.setJsonData(seriesArray.getJSONArray(0).toString());
                mGraphJsonsAmps.add(graphJsonAmps);

                graphJsonVolt.setDate(graphJsonAmps.getDate());
                graphJsonVolt.setJsonData(seriesArray.getJSONArray(1).toString());
                mGraphJsonsVolt.add(graphJsonVolt);

                graphJsonPower.setDate(graphJsonAmps.getDate());
                graphJsonPower.setJsonData(seriesArray.getJSONArray(2).toString());
                mGraphJsonsPower.add(graphJsonPower);

            }
        } else if(array.length() == mGraphJsonsAmps.size() || array.length() == mGraphJsonsVolt.size() || array.length() == mGraphJsonsPower.size()){
            // Reached only when the rebuild test failed, so the three sizes are equal and each
            // comparison above gives the same answer. Equal lengths overwrite every index; an
            // empty array against empty lists does nothing.
            if(array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {

                    JSONObject jsonObject = array.getJSONObject(i);

                    Iterator<String> keys = jsonObject.keys();

                    GraphJson graphJsonAmps = new GraphJson();
                    GraphJson graphJsonVolt = new GraphJson();
                    GraphJson graphJsonPower = new GraphJson();

                    while (keys.hasNext()) {
                        graphJsonAmps.setDate(keys.next());
                    }

                    JSONArray seriesArray = jsonObject.getJSONArray(graphJsonAmps.getDate());

                    graphJsonAmps.setJsonData(seriesArray.getJSONArray(0).toString());
                    // set keeps the same list objects and their length, replacing only the element
                    // at i.
                    mGraphJsonsAmps.set(i, graphJsonAmps);

                    graphJsonVolt.setDate(graphJsonAmps.getDate());
                    graphJsonVolt.setJsonData(seriesArray.getJSONArray(1).toString());
                    mGraphJsonsVolt.set(i, graphJsonVolt);

                    graphJsonPower.setDate(graphJsonAmps.getDate());
                    graphJsonPower.setJsonData(seriesArray.getJSONArray(2).toString());
                    mGraphJsonsPower.set(i, graphJsonPower);
                }
                Log.i(TAG, "Graphjson equal");
            }
        } else if (array.length() > mGraphJsonsAmps.size() || array.length() > mGraphJsonsVolt.size() || array.length() > mGraphJsonsPower.size()) {

            // Longer array: with lists of 2 and an array of 4, indices 0 and 1 are overwritten and
            // 2 and 3 appended, leaving all three lists at 4.
            for (int i = 0; i < array.length(); i++) {

                JSONObject jsonObject = array.getJSONObject(i);

                Iterator<String> keys = jsonObject.keys();

                GraphJson graphJsonAmps = new GraphJson();
                GraphJson graphJsonVolt = new GraphJson();
                GraphJson graphJsonPower = new GraphJson();

                while (keys.hasNext()) {
                    graphJsonAmps.setDate(keys.next());
                }

                JSONArray seriesArray = jsonObject.getJSONArray(graphJsonAmps.getDate());

                graphJsonAmps.setJsonData(seriesArray.getJSONArray(0).toString());

                // The sizes are equal at the start of each iteration, so every list makes the same
                // set or add choice for a given i.
                if(i <mGraphJsonsAmps.size()){
                    mGraphJsonsAmps.set(i, graphJsonAmps);
                } else {
                    mGraphJsonsAmps.add(graphJsonAmps);
                }

                graphJsonVolt.setDate(graphJsonAmps.getDate());
                graphJsonVolt.setJsonData(seriesArray.getJSONArray(1).toString());

                if(i <mGraphJsonsVolt.size()){
                    mGraphJsonsVolt.set(i, graphJsonVolt);
                }else {
                    mGraphJsonsVolt.add(graphJsonVolt);
                }

                graphJsonPower.setDate(graphJsonAmps.getDate());
                graphJsonPower.setJsonData(seriesArray.getJSONArray(2).toString());

                if(i<mGraphJsonsPower.size()){
                    mGraphJsonsPower.set(i, graphJsonPower);
                }else {
                    mGraphJsonsPower.add(graphJsonPower);
                }
            }
        } else if (array.length() < mGraphJsonsAmps.size() || array.length() < mGraphJsonsVolt.size() || array.length() < mGraphJsonsPower.size()) {

            // Shorter array. An empty array skips this block and leaves the existing entries in
            // place.
            if (array.length() > 0) {

                // Walks from the last index down, so removing from the tail never shifts an index
                // still to be visited. With size 3 and an array of 2, i = 2 is removed, then i = 1
                // and i = 0 are overwritten, ending at size 2.
                for (int i = mGraphJsonsAmps.size() - 1; i >= 0; i--) {

                    if (i < array.length()) {

                        JSONObject jsonObject = array.getJSONObject(i);

                        Iterator<String> keys = jsonObject.keys();

                        GraphJson graphJsonAmps = new GraphJson();
                        GraphJson graphJsonVolt = new GraphJson();
                        GraphJson graphJsonPower = new GraphJson();

                        while (keys.hasNext()) {
                            graphJsonAmps.setDate(keys.next());
                        }

                        JSONArray seriesArray = jsonObject.getJSONArray(graphJsonAmps.getDate());

                        graphJsonAmps.setJsonData(seriesArray.getJSONArray(0).toString());
                        mGraphJsonsAmps.set(i, graphJsonAmps);

                        graphJsonVolt.setDate(graphJsonAmps.getDate());
                        graphJsonVolt.setJsonData(seriesArray.getJSONArray(1).toString());
                        mGraphJsonsVolt.set(i, graphJsonVolt);

                        graphJsonPower.setDate(graphJsonAmps.getDate());
                        graphJsonPower.setJsonData(seriesArray.getJSONArray(2).toString());

                        mGraphJsonsPower.set(i, graphJsonPower);
                    } else {
                        // remove(int) removes by position, and the same index is dropped from all
                        // three lists to keep them aligned.
                        mGraphJsonsAmps.remove(i);
                        mGraphJsonsVolt.remove(i);
                        mGraphJsonsPower.remove(i);
                    }
                }
            }
        }
    }

    @Override
    protected void onCleared() {
        // The override only logs; no list or tolerance is reset when the ViewModel is cleared.
        super.onCleared();

        Log.d(TAG, "on cleared called");
    }
}
