/*
 * Keeps one message's addresses, subject, date, body, message id, references, API key and numeric
 * id, each stored exactly as its setter receives it.
 */
package com.galtatia.acservice;

// The message being answered, as the compose screen refills it
public class ReplyMessage {
    private String mApiKey;
    private String mToAddress;
    private String mFromAddress;
    /**
     * Nothing here parses or validates anything; the date and references stay plain strings in
     * whatever form the caller supplies.
     */
    private String mSubject;
    private String mDate;
    private String mMessage;
    private String mMessageId;
    private String mReferences;
    /**
     * mId reads 0 and every string reads null until its setter has run, so a half-filled object
     * shows nulls wherever nothing was set.
     */
    private int mId;

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getToAddress() {
        return mToAddress;
    }

    public void setToAddress(String toAddress) {
        mToAddress = toAddress;
    }

    public String getFromAddress() {
        return mFromAddress;
    }

    public void setFromAddress(String fromAddress) {
        mFromAddress = fromAddress;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getReferences() {
        return mReferences;
    }

    public void setReferences(String references) {
        mReferences = references;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
