/*
 * Holds one mail message as eight strings (sender, reply address, host, date, subject, body,
 * message id and references) and lets it travel through a Parcel. writeToParcel and the Parcel
 * constructor use the same field order, and the two must stay in step for each field to come back
 * in its place.
 */
package com.galtatia.acservice;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageReader implements Parcelable {
    private String mFrom;
    private String mReply;
    private String mHost;
    private String mDate;
    private String mSubject;
    private String mMessageBody;
    private String mMessageId;
    private String mReferences;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: from, host, reply, then the
     * rest.
     */
    protected MessageReader(Parcel in) {
        mFrom = in.readString();
        mHost = in.readString();
        mReply = in.readString();
        mDate = in.readString();
        mSubject = in.readString();
        mMessageBody = in.readString();
        mMessageId = in.readString();
        mReferences = in.readString();
    }

    /**
     * Used by the platform to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<MessageReader> CREATOR = new Creator<MessageReader>() {
        @Override
        public MessageReader createFromParcel(Parcel in) {
            return new MessageReader(in);
        }

        @Override
        public MessageReader[] newArray(int size) {
            return new MessageReader[size];
        }
    };

    /**
     * The argument order puts reply before host, unlike the parcel order, so callers must follow
     * this signature rather than the parcel layout.
     */
    public MessageReader(String from, String reply,String host, String date, String subject,
                         String messageBody, String messageId, String references) {
        this.mFrom = from;
        this.mHost = host;
        this.mReply = reply;
        this.mDate = date;
        this.mSubject = subject;
        this.mMessageBody = messageBody;
        this.mMessageId = messageId;
        this.mReferences = references;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getHost() {
        return mHost;
    }

    public String getReply() {
        return mReply;
    }

    public String getDate() {
        return mDate;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getReferences() {
        return mReferences;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFrom);
        dest.writeString(mHost);
        dest.writeString(mReply);
        dest.writeString(mDate);
        dest.writeString(mSubject);
        dest.writeString(mMessageBody);
        dest.writeString(mMessageId);
        dest.writeString(mReferences);
    }
}
