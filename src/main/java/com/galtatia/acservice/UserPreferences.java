/*
 * Stores the logged-in user's name, password and API key in the private "userDetails" preferences
 * file, passing each value through encryptOrNull before writing and through decryptOrNull after
 * reading. The alarm and first-time flags live in the app's default preferences file instead, so
 * clearUserData, which clears only "userDetails", leaves them unchanged.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPreferences {

    SharedPreferences userLocalDatabase;
    public static final String SP_NAME = "userDetails";
    private static final String IS_FIRST_TIME = "isFirstTime";
    private static final String PREF_IS_ALARM_ON = "isAlarmOn";

    //Initialise Encryption
    Encryption encryption = Encryption.getDefault("Key", "Salt", new byte[16]);

    public UserPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        userLocalDatabase = context.getSharedPreferences(SP_NAME, 0);
    }

    public void storeUserData(UserData userData) {

        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("username", encryption.encryptOrNull(userData.getUserName()));
        spEditor.putString("password", encryption.encryptOrNull(userData.getPassword()));
        spEditor.putString("apikey", encryption.encryptOrNull(userData.getApikey()));
        // apply writes to disk in the background, while the new values are visible to readers at
        // once.
        spEditor.apply();

    }

    public UserData getLoggedInUser() {

        // A key that was never stored reads as null before decryption.
        String username = encryption.decryptOrNull(userLocalDatabase.getString("username", null));
        String password = encryption.decryptOrNull(userLocalDatabase.getString("password", null));
        String apikey = encryption.decryptOrNull(userLocalDatabase.getString("apikey", null));

        UserData storedUserData = new UserData();

        storedUserData.setUserName(username);
        storedUserData.setPassword(password);
        storedUserData.setApikey(apikey);

        return storedUserData;

    }

    //set whether alarm is on or off
    public static void setAlarmOn(Context context, boolean isAlarmOn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_IS_ALARM_ON, isAlarmOn).apply();
    }

    //return whether alarm is on or off
    public static boolean isAlarmOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_IS_ALARM_ON, false);
    }

    public static void setFirstTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_FIRST_TIME, false).apply();
    }

    public static boolean isFirstTime(Context context) {
        // Returns true until setFirstTime has stored false once.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_FIRST_TIME, true);
    }

    public void clearUserData() {

        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        // Clears only the user fields in this file.
        spEditor.clear();
        spEditor.apply();

    }


}
