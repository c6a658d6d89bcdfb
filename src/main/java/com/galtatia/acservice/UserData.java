/*
 * Carries one login as three strings: the user name, the password and the API key, each null until
 * set. MailboxFragment reads the key through getApikey.
 */
package com.galtatia.acservice;

// The stored login: UserPreferences keeps it encrypted
public class UserData {
    private String mUserName;
    private String mPassword;
    private String mApikey;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getApikey() {
        return mApikey;
    }

    public void setApikey(String apikey) {
        mApikey = apikey;
    }
}
