/*
 * Holds the api key, recipient address, subject, body and id of one outgoing message, each set and
 * read through a plain getter and setter.
 */
package com.galtatia.acservice;

// A message to send through ComposeMessageService.php
public class ComposeMessage {
    private String mApiKey;
    private String mToAddress;
    private String mSubject;
    private String mMessage;
    /**
     * Defaults to 0 until setId is called, while the string fields stay null until their setters
     * run.
     */
    private int mId;

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getToAddress() {
        return mToAddress;
    }

    public void setToAddress(String toAddress) {
        mToAddress = toAddress;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
