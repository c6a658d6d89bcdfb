/*
 * Keeps the message being answered for the compose fragment so it survives configuration changes.
 * createReplyMessage must run before getReplyMessage, because getReplyMessage uses the LiveData it
 * builds. setReplyMessage only stores the message. Each getReplyMessage call posts it from a new
 * thread, so observers receive it later on the main thread.
 */
package com.galtatia.acservice;

import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ComposeMessageViewModel extends ViewModel {
    private final String TAG = "composeMessageViewModel";
    private MutableLiveData<ReplyMessage> mutableReplyMessage;
    private ReplyMessage mReplyMessage;

    /**
     * Repeated calls keep the existing LiveData and its observers.
     */
    public void createReplyMessage() {
        if (mutableReplyMessage == null) {
            mutableReplyMessage = new MutableLiveData<>();
            Log.i(TAG, "mutableLiveData Create");
        }else {
            Log.i(TAG, "mutableLiveData Exist");
        }
    }
    public LiveData<ReplyMessage> getReplyMessage() {
        Handler mHandler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mutableReplyMessage.postValue(mReplyMessage);
            }
        });
        thread.start();
        return mutableReplyMessage;
    }

    public void setReplyMessage(ReplyMessage replyMessage) { mReplyMessage = replyMessage; }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
