package com.galtatia.acservice;

import org.robolectric.RuntimeEnvironment;

/**
 * Stores a login as LoginFragment does, so a test can start behind the login screen.
 */
final class StoredLogin {

    private StoredLogin() {
    }

    /**
     * ProfileTest calls this again to replace the login stored in setUp.
     */
    static void logIn(String username, String password, String apiKey) {
        UserData user = new UserData();
        user.setUserName(username);
        user.setPassword(password);
        user.setApikey(apiKey);
        new UserPreferences(RuntimeEnvironment.getApplication()).storeUserData(user);
    }
}
