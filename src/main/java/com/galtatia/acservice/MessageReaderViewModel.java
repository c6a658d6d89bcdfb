/*
 * Turns a JSON message string into a MessageReader and stores it in the SavedStateHandle under one
 * key. Observers of getMessageReader then see each successful parse. A failed parse only logs, and
 * the last stored reader stays in place. onCleared removes the key when the ViewModel goes away.
 */
package com.galtatia.acservice;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReaderViewModel extends ViewModel {

    private final static String MESSAGE_READER = "message_reader";
    private MessageReader mMessageReader;
    private SavedStateHandle mSavedStateHandle;
    private final String TAG = "messageReaderViewModel";

    public MessageReaderViewModel(SavedStateHandle savedStateHandle){
        mSavedStateHandle = savedStateHandle;
    }

    /**
     * Returns LiveData bound to the same key that setMessageReader writes, so it updates on every
     * successful set call.
     */
    public LiveData<MessageReader> getMessageReader(){
        return mSavedStateHandle.getLiveData(MESSAGE_READER);
    }

    public void setMessageReader(String message){
        try{
            JSONObject messageReaderObject = new JSONObject(message);

            // getString throws JSONException when any of the eight keys is missing. A message
            // lacking even one, such as references, therefore stores nothing and keeps the
            // previous reader.
            mMessageReader = new MessageReader(
                    messageReaderObject.getString("fromaddress"),
                    messageReaderObject.getString("replyaddress"),
                    messageReaderObject.getString("fromhost"),
                    messageReaderObject.getString("date"),
                    messageReaderObject.getString("subject"),
                    messageReaderObject.getString("message"),
                    messageReaderObject.getString("message_id"),
                    messageReaderObject.getString("references"));

            mSavedStateHandle.set(MESSAGE_READER, mMessageReader);

        }catch(JSONException e){
            Log.e(TAG, "Failed to parse JSONObject", e );
        }
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        mSavedStateHandle.remove(MESSAGE_READER);
        Log.d(TAG, "on cleared called");
    }

}
