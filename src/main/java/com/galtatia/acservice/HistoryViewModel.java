/*
 * Turns a JSON array of history records into a list of History objects that this ViewModel keeps
 * across configuration changes. createHistory parses the string and hands the array to parseItems.
 * parseItems builds the list on first use; after that it updates the list in place, replacing
 * entries by index, appending new ones or trimming extras so the list matches the array's length.
 * getHistories exposes that same list, and setHistories can replace it outright. Parse errors are
 * logged rather than thrown.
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

public class HistoryViewModel extends ViewModel {

    private List<History> mHistories;
    private final String TAG = "historyViewModel";

    public HistoryViewModel() {
    }

    /**
     * Entry point for a raw response string. A malformed array or record is caught and logged, so
     * the caller learns of it only through what getHistories returns afterwards.
     */
    public void createHistory(String historyArray) {

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(historyArray);
            parseItems(jsonArray);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
        }
    }

    public List<History> getHistories() {
        return mHistories;
    }

    public void setHistories(List<History> histories) {
        mHistories = histories;
    }

    /**
     * Matches mHistories to the array by position. Example: a list of 3 and an array of 5 replaces
     * indices 0 to 2 and appends 3 and 4. A list of 5 and an array of 2 walks back from index 4,
     * removing 4, 3 and 2, then replaces 1 and 0. An empty array with an existing list matches no
     * branch, so the list is kept as is.
     */
    private void parseItems(JSONArray jsonArray) throws IOException, JSONException {

        if (mHistories == null) {
            mHistories = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBody = jsonArray.getJSONObject(i);
                mHistories.add(parseJsonObject(jsonBody));
            }
        } else if (jsonArray.length() == mHistories.size() && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBody = jsonArray.getJSONObject(i);
                mHistories.set(i, parseJsonObject(jsonBody));
            }

        } else if (jsonArray.length() > mHistories.size()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBody = jsonArray.getJSONObject(i);
                if (i < mHistories.size()) {
                    mHistories.set(i, parseJsonObject(jsonBody));

                } else {
                    mHistories.add(parseJsonObject(jsonBody));
                }
            }
        } else if (jsonArray.length() < mHistories.size() && jsonArray.length() > 0) {
            // remove the members that are not in the array
            for (int i = mHistories.size() - 1; i >= 0; i--) {
                Log.i(TAG, "array " + jsonArray.length() + " datas " + mHistories.size());
                // Walking from the end means removing tail entries never shifts an index still to
                // be visited.
                if (i < jsonArray.length()) {
                    JSONObject jsonBody = jsonArray.getJSONObject(i);
                    mHistories.set(i, parseJsonObject(jsonBody));
                } else {
                    mHistories.remove(i);
                }
            }
        }
    }

    /**
     * "time" and "period" are required, and "period" is read as a long. "service" and "job" are
     * optional and stay unset on the History when absent.
     */
    private History parseJsonObject(JSONObject jsonBody) throws JSONException {
        History history = new History();

        history.setTime(jsonBody.getString("time"));
        history.setRunningHours(jsonBody.getLong("period"));


        if (jsonBody.has("service")) {
            history.setService(jsonBody.getString("service"));
        }
        if (jsonBody.has("job")) {
            history.setJobDescription(jsonBody.getString("job"));
        }

        return history;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
