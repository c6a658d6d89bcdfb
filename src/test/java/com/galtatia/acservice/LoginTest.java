/*
 * Drives LoginActivity through its own layout against the stub server and checks where each login
 * leads. A verified account starts CustomerActivity and is saved in UserPreferences, so a fresh
 * LoginActivity skips straight to the customers. An unverified account starts VerificationActivity
 * with its credentials as extras. Wrong or blank input only shows a toast. Server replies arrive
 * later than the click, so outcomes are awaited with Eventually.until before the assertions.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Logging in from the launcher activity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Restores the stub accounts, so each test logs in against the same data.
        StubServer.reset();
    }

    private LoginActivity logIn(String username, String password) {
        // setup() runs the activity through to resumed, so the fields and button exist before they
        // are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        // The outcome of the click arrives later, so callers wait for it rather than asserting at
        // once.
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /**
     * Turns a string resource into the text that the toast shows, so the assertions compare whole
     * texts.
     */
    private static String toastOf(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void verifiedAccountOpensCustomersAndStaysLoggedIn() {
        LoginActivity activity = logIn("somchai", "Cool1234");
        // peek leaves the intent in place for the wait; getNextStartedActivity then consumes it.
        Eventually.until("CustomerActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), started.getComponent().getClassName());
        // The saved login holds this account's API key, which later screens use.
        assertEquals("TCHSOMCHAI000001", new UserPreferences(activity).getLoggedInUser().getApikey());

        // A second launch with the saved login starts CustomerActivity at once, without any click.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(CustomerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unverifiedWrongAndBlankLogins() {
        LoginActivity activity = logIn("nok", "Nok12345");
        Eventually.until("VerificationActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), started.getComponent().getClassName());
        // The verification screen receives the username, password and key as extras, so it can
        // finish the login itself.
        assertEquals("nok", started.getStringExtra("userId"));
        assertEquals("Nok12345", started.getStringExtra("passwordId"));
        assertEquals("TCHNOK0000000002", started.getStringExtra("api_key"));
        assertEquals(toastOf(R.string.need_verification), ShadowToast.getTextOfLatestToast());
        // Nothing is saved as the logged-in user, so the next launch would show the login screen
        // again.
        assertNull(new UserPreferences(activity).getLoggedInUser().getUserName());

        // Clears the earlier toast, so the wait below can only end on the toast from this attempt.
        ShadowToast.reset();
        LoginActivity wrong = logIn("somchai", "wrong");
        Eventually.until("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(toastOf(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        // A wrong password starts no other screen.
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // A blank password is rejected without waiting for the server: the toast is already there
        // when the next line checks it.
        logIn("somchai", "");
        assertEquals(toastOf(R.string.blank_login), ShadowToast.getTextOfLatestToast());
    }
}
