package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed mail header list across configuration changes; it stays null until the first
 * successful parse.
 */
public class MailHeadersInfoViewModel extends ViewModel {

    private final String TAG = "headersInfoViewModel";
    private List<MailHeadersInfo> mMailHeadersInfos;

    // parses the response (a JSONArray) into the list of mail headers
    public void createHeadersInfo(String result) {
        try {

            // A malformed response throws before parseItems runs, so the previous list survives
            // untouched.
            JSONArray array = new JSONArray(result);
            parseItems(array);

        } catch (IOException ex) {
            Log.e(TAG, "Failed to parse JSONArray", ex);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse JSONObject", ex);
        }
    }

    public List<MailHeadersInfo> getMailHeadersInfos() {
        return mMailHeadersInfos;
    }

    public void setMailHeadersInfos(List<MailHeadersInfo> mMailHeadersInfos) {
        this.mMailHeadersInfos = mMailHeadersInfos;
    }

    /**
     * The first call builds the list; later calls reuse it, overwriting, appending or trimming so
     * that it ends up as long as the array. An empty array clears an existing list in place, as
     * the adapter shares that list.
     */
    private void parseItems(JSONArray array) throws IOException, JSONException {

        if (mMailHeadersInfos == null) {
            mMailHeadersInfos = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                mMailHeadersInfos.add(parseJsonObject(json));
            }
        } else {
            // first situation
            // JSONArray has the same size as the current list, all items are replaced
            if (array.length() == mMailHeadersInfos.size() && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    mMailHeadersInfos.set(i, parseJsonObject(json));
                }
                //second situation
                //Some items are newly added, existing ones are replaced and the rest appended
            } else if (array.length() > mMailHeadersInfos.size()) {
                // Indices below the old size overwrite entries and the rest append, so a list of 2
                // and an array of 4 sets 0 and 1, then adds 2 and 3.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (i < mMailHeadersInfos.size()) {//setting datas
                        mMailHeadersInfos.set(i, parseJsonObject(json));

                    } else {//adding datas
                        mMailHeadersInfos.add(parseJsonObject(json));
                    }
                }

                //third situation
                //Some items have been deleted so the list has too much data
            } else if (array.length() < mMailHeadersInfos.size() && array.length() > 0) {

                // Walks backwards so that removing index i never shifts an index still to be
                // visited. Example: a list of 5 and an array of 3 removes 4 then 3, then
                // overwrites 2, 1 and 0.
                for (int i = mMailHeadersInfos.size() - 1; i >= 0; i--) {

                    Log.i(TAG, "array " + array.length() + " datas " + mMailHeadersInfos.size());
                    if (i < array.length()) {//setting remaining datas
                        JSONObject json = array.getJSONObject(i);
                        mMailHeadersInfos.set(i, parseJsonObject(json));
                    } else { //removing surplus datas from the end of the list
                        mMailHeadersInfos.remove(i);
                    }
                }
                //fourth situation
                //All items have been deleted
            } else if (array.length() == 0) {
                mMailHeadersInfos.clear();
            }
        }
    }

    /**
     * Each field is required; a missing key throws JSONException, and an empty "unseen" or
     * "answered" string throws from charAt(0), which nothing here catches.
     */
    private MailHeadersInfo parseJsonObject(JSONObject jsonObject) throws JSONException {
        MailHeadersInfo mailHeadersInfo = new MailHeadersInfo();
        mailHeadersInfo.setNumber(jsonObject.getInt("msgno"));
        mailHeadersInfo.setSeen(jsonObject.getString("unseen").charAt(0));
        mailHeadersInfo.setAnswered(jsonObject.getString("answered").charAt(0));
        mailHeadersInfo.setFromAddress(jsonObject.getString("fromaddress"));
        mailHeadersInfo.setReplyAddress(jsonObject.getString("replyaddress"));
        mailHeadersInfo.setDate(jsonObject.getString("date"));
        mailHeadersInfo.setSubject(jsonObject.getString("subject"));

        return mailHeadersInfo;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
