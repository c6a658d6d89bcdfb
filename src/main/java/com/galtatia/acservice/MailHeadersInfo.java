/*
 * Holds the header fields of one mail message as mutable properties, each with a plain getter and
 * setter and no checks, plus a selection flag that is separate from the message data.
 */
package com.galtatia.acservice;

    public class MailHeadersInfo {

        private int mNumber;
        /**
         * The seen and answered states are each stored as a single character flag whose values are
         * not checked here.
         */
        private char mSeen;
        private char mAnswered;
        private String mFromAddress;
        private String mReplyAddress;
        /**
         * The date is kept as text, exactly as set, with no parsing.
         */
        private String mDate;
        private String mSubject;
        /**
         * Starts false for every new instance and changes only through setSelected, independent of
         * the message fields.
         */
        private boolean isSelected = false;

        public int getNumber() {
            return mNumber;
        }

        /**
         * The setters store any value given, including null strings, without checks.
         */
        public void setNumber(int mNumber) {
            this.mNumber = mNumber;
        }

        public char getSeen() {
            return mSeen;
        }

        public void setSeen(char mSeen) {
            this.mSeen = mSeen;
        }

        public char getAnswered() {
            return mAnswered;
        }

        public void setAnswered(char mAnswered) {
            this.mAnswered = mAnswered;
        }

        public String getFromAddress() {
            return mFromAddress;
        }

        public void setFromAddress(String mFromAddress) {
            this.mFromAddress = mFromAddress;
        }

        public String getReplyAddress() {
            return mReplyAddress;
        }

        public void setReplyAddress(String mReplyAddress) {
            this.mReplyAddress = mReplyAddress;
        }

        public String getDate() {
            return mDate;
        }

        public void setDate(String mDate) {
            this.mDate = mDate;
        }

        public String getSubject() {
            return mSubject;
        }

        public void setSubject(String mSubject) {
            this.mSubject = mSubject;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
