/*
 * Checks that UserPreferences round-trips a stored login through a new instance while keeping the
 * password out of plain storage, and that nothing stored or a cleared login reads back as null
 * fields.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    /**
     * Each test builds fresh UserPreferences on the shared application context, so reads go
     * through the same stored preferences.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserReadsBackEncryptedAtRest() {
        UserData userData = new UserData();
        userData.setUserName("tech1");
        userData.setPassword("secret1");
        userData.setApikey("ABCDEFGH12345678");
        new UserPreferences(mContext).storeUserData(userData);

        UserData stored = new UserPreferences(mContext).getLoggedInUser();
        assertEquals("tech1", stored.getUserName());
        assertEquals("secret1", stored.getPassword());
        assertEquals("ABCDEFGH12345678", stored.getApikey());
        // Reads the raw preference under SP_NAME to show the password isn't stored as typed.
        String atRest = mContext.getSharedPreferences(UserPreferences.SP_NAME, 0).getString("password", null);
        assertNotEquals("secret1", atRest);
    }

    @Test
    public void nothingStoredOrClearedReadsAsNulls() {
        UserPreferences preferences = new UserPreferences(mContext);
        // With nothing stored, a user object is still returned, with null fields.
        assertNull(preferences.getLoggedInUser().getUserName());

        UserData userData = new UserData();
        userData.setUserName("tech1");
        userData.setPassword("secret1");
        userData.setApikey("ABCDEFGH12345678");
        preferences.storeUserData(userData);
        preferences.clearUserData();
        UserData stored = preferences.getLoggedInUser();
        assertNull(stored.getUserName());
        assertNull(stored.getPassword());
        assertNull(stored.getApikey());
    }
}
