/*
 * Drives the account screens under Robolectric the way a user would: it types into fields, clicks
 * buttons and dialog OK buttons, and follows the activities each screen starts. The tests check
 * toasts, field contents, whether buttons are enabled, and what StubServer has stored. Codes sent
 * by e-mail come from StubServer.getOtp, and codes sent by SMS are read back from the log. The
 * helpers wait with Eventually.until because replies arrive from background work; one test instead
 * pauses the AsyncTask executor to control when that work runs.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Register, lost password, account verification and the country-code picker, from the screen
 * the user is on, against the stub server and the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * StubServer is started and reset before each test, so accounts, codes and passwords changed
     * by one test are back to their first values in the next. lostPasswordWrongUserAddressAndCodes
     * relies on this when it finds the old password still stored.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /**
     * Looks strings up through the application, so expected toasts match the app's current
     * resources.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Clicks and waits for the toast that the click leads to. */
    private static void clickFor(View view, int resId) {
        // Clearing the toasts first stops a toast from an earlier step from satisfying the wait.
        ShadowToast.reset();
        view.performClick();
        waitToast(resId);
    }

    private static void waitToast(int resId) {
        Eventually.until(text(resId), () -> text(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts what the activity asked for, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // The peek waits without taking the intent. getNextStartedActivity then takes it, the
        // class is checked, and the new activity is built from that same intent, so its extras
        // arrive and setup runs it up to resumed.
        Eventually.until(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static VerificationActivity verification(String userName, String password, String apiKey) {
        return Robolectric.buildActivity(VerificationActivity.class,
                VerificationActivity.newIntent(RuntimeEnvironment.getApplication(), userName, password, apiKey))
                .setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Waits until the fragment exists and has built its Dialog, then returns that dialog as an
        // AlertDialog.
        Eventually.until(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the country's row in the open country-code dialog and presses OK. */
    private static void pickCode(FragmentActivity activity, String tag, String country) {
        AlertDialog dialog = dialog(activity, tag);
        RecyclerView list = dialog.findViewById(R.id.country_code_recycler_view);
        // Waits until the list has items and the first row is laid out before any row text is
        // read.
        Eventually.until("country codes", () -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        View picked = null;
        // Compares each row's country name with the given one; the last match wins. A country that
        // matches no row leaves picked null, so the click below throws.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.countryTextView)).getText().toString().equals(country)) picked = row;
        }
        picked.performClick();
        ok(dialog);
    }

    /** Pastes the code into the first box of the open OTP dialog and presses OK. */
    private static void enterOtp(FragmentActivity activity, String code) {
        // Putting the whole code in the first box works because the boxes pass extra digits on to
        // the next ones, as otpBoxesCountdownAndResend shows.
        AlertDialog dialog = dialog(activity, "DialogOTP");
        ((EditText) dialog.findViewById(R.id.etC1)).setText(code);
        ok(dialog);
    }

    /** The code of the latest SMS the Firebase stand-in would have sent to this number. */
    private static String sms(String number) {
        String code = null;
        // Scans every FirebaseAuth log line of the form "SMS to <number>: " and keeps the last six
        // characters of the latest matching one. For example, a line ending ": 123456" gives
        // "123456", and no matching line gives null.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.startsWith("SMS to " + number + ": ")) code = item.msg.substring(item.msg.length() - 6);
        }
        return code;
    }

    private static void autoComplete(Activity activity, int id, String text) {
        AutoCompleteTextView view = activity.findViewById(id);
        // The field must be enabled, and its adapter must hold the text ignoring case, before the
        // text is set. The place fields only enable one after another, so this also waits for the
        // level above.
        Eventually.until("suggestions for " + text, () -> view.isEnabled() && suggests(view, text));
        view.setText(text);
    }

    private static boolean suggests(AutoCompleteTextView view, String text) {
        // A missing adapter means no suggestions yet, and the adapter is checked again on every
        // pass.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).toString().equalsIgnoreCase(text)) return true;
        }
        return false;
    }

    @Test
    public void registerThenLogInAsUnverified() {
        LoginActivity loginActivity = login();
        loginActivity.findViewById(R.id.register).performClick();
        RegisterActivity activity = follow(loginActivity, RegisterActivity.class);
        type(activity, R.id.userNameText, "malee");
        type(activity, R.id.passwordText, "Malee123");
        type(activity, R.id.retypePasswordText, "Malee123");
        type(activity, R.id.userFirstNameText, "Malee");
        type(activity, R.id.officeNameText, "Malee Cool");
        // The country is typed in lower case and shown in upper case. The stored subdistrict is
        // upper case too, as the later state check shows.
        autoComplete(activity, R.id.countryText, "thailand");
        assertEquals("THAILAND", field(activity, R.id.countryText));
        autoComplete(activity, R.id.provinceText, "phuket");
        autoComplete(activity, R.id.districtText, "Kathu");
        autoComplete(activity, R.id.subDistrictText, "patong");
        type(activity, R.id.addressText, "5 Beach Road");
        activity.findViewById(R.id.countryCodeImage).performClick();
        pickCode(activity, "DialogCountryCode", "Thailand");
        // Picking Thailand writes "+66" into the empty phone field; the local digits are appended
        // after it, giving +66891112222.
        Eventually.until("+66", () -> field(activity, R.id.phoneNumberText).equals("+66"));
        ((EditText) activity.findViewById(R.id.phoneNumberText)).append("891112222");
        type(activity, R.id.emailNameText, "malee@acmail.test");
        activity.findViewById(R.id.registerButton).performClick();

        waitToast(R.string.registration_success);
        LoginActivity back = follow(activity, LoginActivity.class);
        assertTrue(StubServer.getState(), StubServer.getState().contains("\"subdistrict\":\"PATONG\""));
        type(back, R.id.usernameText, "malee");
        type(back, R.id.passwordText, "Malee123");
        back.findViewById(R.id.loginButton).performClick();
        // The new account has not been verified, so logging in leads to the verification screen
        // and its toast rather than to the customer screen.
        follow(back, VerificationActivity.class);
        waitToast(R.string.need_verification);
    }

    @Test
    public void lostPasswordByEmailThenByMobile() {
        LoginActivity loginActivity = login();
        loginActivity.findViewById(R.id.forget_password).performClick();
        LostPasswordActivity activity = follow(loginActivity, LostPasswordActivity.class);
        // Clicking the e-mail option switches the screen from mobile to e-mail; the second run
        // below never clicks it and uses the mobile fields.
        activity.findViewById(R.id.email).performClick();
        type(activity, R.id.userNameText, "somchai");
        type(activity, R.id.emailText, "somchai@acmail.test");
        activity.findViewById(R.id.sendOtpButton).performClick();
        waitToast(R.string.otp_send);
        // The code is read from the server by the account's API key rather than from a message.
        enterOtp(activity, StubServer.getOtp("TCHSOMCHAI000001"));
        NewPasswordActivity newPassword = follow(activity, NewPasswordActivity.class);
        type(newPassword, R.id.passwordText, "Fresh999");
        type(newPassword, R.id.retypePasswordText, "Fresh999");
        newPassword.findViewById(R.id.sendNewPasswordButton).performClick();
        waitToast(R.string.password_changed);
        LoginActivity back = follow(newPassword, LoginActivity.class);
        type(back, R.id.usernameText, "somchai");
        type(back, R.id.passwordText, "Fresh999");
        back.findViewById(R.id.loginButton).performClick();
        // Logging in with the new password reaches the customer screen, which shows the change was
        // stored.
        follow(back, CustomerActivity.class);

        // The stored login from the first run is cleared before the second screen opens.
        new UserPreferences(back).clearUserData();
        LostPasswordActivity byMobile = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        type(byMobile, R.id.userNameText, "somchai");
        // The number is typed without a plus, yet the SMS is logged for +66812345678, so the
        // screen adds the plus.
        type(byMobile, R.id.phoneNumberText, "66812345678");
        byMobile.findViewById(R.id.sendOtpButton).performClick();
        dialog(byMobile, "DialogOTP");
        enterOtp(byMobile, sms("+66812345678"));
        // The API key reaches the next screen as the api_key extra.
        assertEquals("TCHSOMCHAI000001", follow(byMobile, NewPasswordActivity.class).getIntent().getStringExtra("api_key"));
    }

    @Test
    public void verifyEmailThenContinue() {
        LoginActivity loginActivity = login();
        type(loginActivity, R.id.usernameText, "nok");
        type(loginActivity, R.id.passwordText, "Nok12345");
        loginActivity.findViewById(R.id.loginButton).performClick();
        VerificationActivity activity = follow(loginActivity, VerificationActivity.class);
        // The screen fills in the e-mail and phone stored for the account, and Continue stays
        // disabled until a check passes.
        Eventually.until("stored e-mail", () -> field(activity, R.id.emailText).equals("nok@acmail.test"));
        assertEquals("+8562055512345", field(activity, R.id.phoneNumberText));
        assertFalse(activity.findViewById(R.id.continueButton).isEnabled());
        activity.findViewById(R.id.emailImage).performClick();
        dialog(activity, "DialogOTP");
        enterOtp(activity, StubServer.getOtp("TCHNOK0000000002"));
        waitToast(R.string.email_verified);
        assertTrue(activity.findViewById(R.id.continueButton).isEnabled());
        activity.findViewById(R.id.continueButton).performClick();
        follow(activity, CustomerActivity.class);
        // Continue also saves the login, with the account's API key, in UserPreferences.
        assertEquals("TCHNOK0000000002", new UserPreferences(activity).getLoggedInUser().getApikey());
    }

    @Test
    public void countryCodePickerFillsThePhoneOfTheScreenThatOpenedIt() {
        LostPasswordActivity activity = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        activity.findViewById(R.id.countryCodeImage).performClick();
        // On this screen the country-code dialog is found under the tag DialogOTP.
        AlertDialog dialog = dialog(activity, "DialogOTP");
        RecyclerView list = dialog.findViewById(R.id.country_code_recycler_view);
        Eventually.until("country codes", () -> list.findViewHolderForAdapterPosition(2) != null);
        // Row 1 is Laos with +856. Clicking it and then the radio button of row 2 leaves row 1
        // unchecked, so only one country is chosen at a time.
        View laos = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Laos", ((TextView) laos.findViewById(R.id.countryTextView)).getText().toString());
        assertEquals("+856", ((TextView) laos.findViewById(R.id.countryCodeTextView)).getText().toString());
        laos.performClick();
        // Each click rebinds the rows, so the test waits for the holders to be laid out again
        // before using them.
        Eventually.until("layout", () -> list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.countryCodeRadioButton).performClick();
        Eventually.until("layout", () -> list.findViewHolderForAdapterPosition(1) != null);
        assertFalse(((RadioButton) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.countryCodeRadioButton)).isChecked());
        ok(dialog);
        // The field takes the code of the row chosen last, row 2, not the code of Laos.
        Eventually.until("+855", () -> field(activity, R.id.phoneNumberText).equals("+855"));

        // OK with no country picked leaves the field alone.
        type(activity, R.id.phoneNumberText, "+66812345678");
        activity.findViewById(R.id.countryCodeImage).performClick();
        AlertDialog again = dialog(activity, "DialogOTP");
        // Each opening builds a new dialog, and with no row chosen, OK leaves the typed number
        // untouched.
        assertNotSame(dialog, again);
        ok(again);
        // Runs all pending main-thread work, so any change OK might post has happened before the
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals("+66812345678", field(activity, R.id.phoneNumberText));
    }

    @Test
    public void registerFormChecksAndPlaceCascade() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View register = activity.findViewById(R.id.registerButton);
        // An empty form is refused before any request is sent.
        clickFor(register, R.string.blank_form);

        autoComplete(activity, R.id.countryText, "thailand");
        autoComplete(activity, R.id.provinceText, "phuket");
        autoComplete(activity, R.id.districtText, "kathu");
        autoComplete(activity, R.id.subDistrictText, "patong");
        // The address field is enabled only once the subdistrict is filled.
        assertTrue(activity.findViewById(R.id.addressText).isEnabled());
        // Another country's provinces do not hold PHUKET: every level below is cleared.
        type(activity, R.id.countryText, "laos");
        Eventually.until("province cleared", () -> field(activity, R.id.provinceText).isEmpty());
        assertEquals("", field(activity, R.id.districtText));
        assertFalse(activity.findViewById(R.id.subDistrictText).isEnabled());
        assertFalse(activity.findViewById(R.id.addressText).isEnabled());

        autoComplete(activity, R.id.provinceText, "vientiane");
        autoComplete(activity, R.id.districtText, "chanthabuly");
        autoComplete(activity, R.id.subDistrictText, "mixay");
        type(activity, R.id.addressText, "3 River Road");
        type(activity, R.id.userNameText, "somchai");
        type(activity, R.id.passwordText, "Pass1234");
        type(activity, R.id.retypePasswordText, "Pass12345");
        type(activity, R.id.userFirstNameText, "Somchai");
        type(activity, R.id.officeNameText, "Second Office");
        type(activity, R.id.phoneNumberText, "8562099988877");
        type(activity, R.id.emailNameText, "somchai@acmail");
        // With both a bad address and a mismatched retype, blank_form is shown, so the address is
        // checked before the passwords. An address like name@acmail counts as blank.
        clickFor(register, R.string.blank_form);
        type(activity, R.id.emailNameText, "somchai2@acmail.test");
        // Once the address is valid, the retype mismatch is reported.
        clickFor(register, R.string.password_unequal);
        type(activity, R.id.retypePasswordText, "Pass1234");
        // The address checked before does not stand in for a bad one typed since.
        type(activity, R.id.emailNameText, "somchai2@acmail");
        clickFor(register, R.string.blank_form);
        type(activity, R.id.emailNameText, "somchai2@acmail.test");
        // A plus is put in front of a bare number, so 0... is +0...
        type(activity, R.id.phoneNumberText, "02099988877");
        clickFor(register, R.string.invalid_phone_number);
        type(activity, R.id.phoneNumberText, "8562099988877");
        ShadowToast.reset();
        register.performClick();
        // The server's refusal text is shown as sent. The form is then cleared back to its first
        // state, with the province disabled again, and no screen is started.
        Eventually.until("a reply", () -> "Username already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", field(activity, R.id.userNameText));
        assertEquals("", field(activity, R.id.countryText));
        assertFalse(activity.findViewById(R.id.provinceText).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lostPasswordWrongUserAddressAndCodes() {
        LostPasswordActivity activity = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        View send = activity.findViewById(R.id.sendOtpButton);
        // Checks run in this order: blank fields, the phone's form, whether the number belongs to
        // the user, and only then is a code sent.
        clickFor(send, R.string.blank_lost_password);
        type(activity, R.id.userNameText, "somchai");
        // A lone plus and a number with no plus are both refused before any request is sent.
        type(activity, R.id.phoneNumberText, "+");
        clickFor(send, R.string.invalid_phone_number);
        type(activity, R.id.phoneNumberText, "0812345678");
        clickFor(send, R.string.invalid_phone_number);
        type(activity, R.id.phoneNumberText, "+66899999999");
        clickFor(send, R.string.username_mobile_invalid);
        type(activity, R.id.phoneNumberText, "+66812345678");
        clickFor(send, R.string.otp_send);
        // A code with one digit changed is refused, and no screen opens.
        enterOtp(activity, wrong(sms("+66812345678")));
        waitToast(R.string.invalid_otp);

        activity.findViewById(R.id.email).performClick();
        type(activity, R.id.emailText, "nok@acmail.test");
        // Another account's address and an unknown user both give the same refusal.
        clickFor(send, R.string.username_email_invalid);
        type(activity, R.id.userNameText, "nobody");
        type(activity, R.id.emailText, "somchai@acmail.test");
        clickFor(send, R.string.username_email_invalid);
        type(activity, R.id.userNameText, "somchai");
        clickFor(send, R.string.otp_send);
        // A code one digit short is refused too.
        enterOtp(activity, StubServer.getOtp("TCHSOMCHAI000001").substring(1));
        waitToast(R.string.invalid_otp);
        // Sending again issues a new code, and that code with one digit changed is also refused.
        clickFor(send, R.string.otp_send);
        enterOtp(activity, wrong(StubServer.getOtp("TCHSOMCHAI000001")));
        waitToast(R.string.invalid_otp);
        // A malformed address is not sent as the one checked before.
        type(activity, R.id.emailText, "somchai@acmail");
        clickFor(send, R.string.username_email_invalid);
        assertNull(shadowOf(activity).getNextStartedActivity());

        NewPasswordActivity newPassword = Robolectric.buildActivity(NewPasswordActivity.class,
                NewPasswordActivity.newIntent(activity, "TCHSOMCHAI000001")).setup().get();
        type(newPassword, R.id.passwordText, "Fresh999");
        // The new-password screen refuses a missing retype and a different one, and the server's
        // stored password stays as it was.
        clickFor(newPassword.findViewById(R.id.sendNewPasswordButton), R.string.blank_new_password);
        type(newPassword, R.id.retypePasswordText, "Fresh998");
        clickFor(newPassword.findViewById(R.id.sendNewPasswordButton), R.string.new_password_unequal);
        assertTrue(StubServer.getState().contains("\"password\":\"Cool1234\""));
    }

    @Test
    public void otpBoxesCountdownAndResend() {
        LostPasswordActivity activity = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        activity.findViewById(R.id.email).performClick();
        type(activity, R.id.userNameText, "somchai");
        type(activity, R.id.emailText, "somchai@acmail.test");
        clickFor(activity.findViewById(R.id.sendOtpButton), R.string.otp_send);
        AlertDialog dialog = dialog(activity, "DialogOTP");
        EditText[] boxes = new EditText[6];
        int[] ids = {R.id.etC1, R.id.etC2, R.id.etC3, R.id.etC4, R.id.etC5, R.id.etC6};
        for (int i = 0; i < 6; i++) boxes[i] = dialog.findViewById(ids[i]);
        // Typing "12" into the first box leaves "1" there, moves "2" into the second box and
        // focuses the third. "4567" typed into the fourth box fills the fourth to sixth boxes, and
        // the 7 has no box left.
        boxes[0].setText("12");
        assertEquals("1", boxes[0].getText().toString());
        assertEquals("2", boxes[1].getText().toString());
        assertTrue(boxes[2].isFocused());
        boxes[2].setText("3");
        assertTrue(boxes[3].isFocused());
        boxes[3].setText("4567");
        StringBuilder typed = new StringBuilder();
        for (EditText box : boxes) typed.append(box.getText());
        assertEquals("123456", typed.toString());

        TextView count = dialog.findViewById(R.id.countTextView);
        TextView resend = dialog.findViewById(R.id.resendTextView);
        // After one second the counter reads 00:01:28 and resend is disabled; 90 more seconds
        // bring it to 00:00:00 and enable resend.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:01:28", count.getText().toString());
        assertFalse(resend.isEnabled());
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("00:00:00", count.getText().toString());
        assertTrue(resend.isEnabled());
        String first = StubServer.getOtp("TCHSOMCHAI000001");
        // Resend disables itself again and replaces the code on the server, and only the new code
        // is entered.
        clickFor(resend, R.string.otp_send);
        assertFalse(resend.isEnabled());
        String second = StubServer.getOtp("TCHSOMCHAI000001");
        assertNotEquals(first, second);
        boxes[0].setText(second);
        ok(dialog);
        follow(activity, NewPasswordActivity.class);
    }

    @Test
    public void verifyMobileAfterWrongCodeAndResend() {
        VerificationActivity activity = verification("nok", "Nok12345", "TCHNOK0000000002");
        Eventually.until("stored phone", () -> field(activity, R.id.phoneNumberText).equals("+8562055512345"));
        // The e-mail and mobile checks refuse a malformed address and a number starting with 0
        // before any code is sent, while a bare 8562055599999 gets a plus added.
        type(activity, R.id.emailText, "nok@acmail");
        clickFor(activity.findViewById(R.id.emailImage), R.string.invalid_email);
        type(activity, R.id.phoneNumberText, "02055512345");
        clickFor(activity.findViewById(R.id.mobileImage), R.string.invalid_phone_number);
        type(activity, R.id.phoneNumberText, "8562055599999");
        clickFor(activity.findViewById(R.id.mobileImage), R.string.otp_send);
        enterOtp(activity, wrong(sms("+8562055599999")));
        waitToast(R.string.invalid_otp);
        // A wrong mobile code leaves Continue disabled.
        assertFalse(activity.findViewById(R.id.continueButton).isEnabled());

        clickFor(activity.findViewById(R.id.mobileImage), R.string.otp_send);
        AlertDialog dialog = dialog(activity, "DialogOTP");
        String first = sms("+8562055599999");
        // The 90-second wait lets the resend link enable. Its new code differs from the first, and
        // entering it verifies the mobile and stores the new number on the server.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        clickFor(dialog.findViewById(R.id.resendTextView), R.string.otp_send);
        assertNotEquals(first, sms("+8562055599999"));
        enterOtp(activity, sms("+8562055599999"));
        waitToast(R.string.mobile_verified);
        assertTrue(activity.findViewById(R.id.continueButton).isEnabled());
        assertTrue(StubServer.getState().contains("\"phonenumber\":\"+8562055599999\""));
    }

    @Test
    public void passwordScreensAfterNoConnectionAndRotation() {
        // The paused executor takes over AsyncTask work, so nothing runs in the background until
        // runAll. This lets the test change the server between steps.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        LostPasswordActivity activity = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        activity.findViewById(R.id.email).performClick();
        type(activity, R.id.userNameText, "somchai");
        type(activity, R.id.emailText, "somchai@acmail.test");
        activity.findViewById(R.id.sendOtpButton).performClick();
        // The first runAll performs the address check, and the main looper then handles its reply
        // before the server is cut off.
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The address was checked; the server is gone before the code is sent.
        StubServer.setReachable(false);
        background.runAll();
        ShadowLooper.idleMainLooper();
        // After the failed send, the spinner is hidden and the send button is back.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendOtpButton).getVisibility());

        ActivityController<NewPasswordActivity> newPassword = Robolectric.buildActivity(NewPasswordActivity.class,
                NewPasswordActivity.newIntent(activity, "TCHSOMCHAI000001")).setup();
        type(newPassword.get(), R.id.passwordText, "Fresh999");
        type(newPassword.get(), R.id.retypePasswordText, "Fresh999");
        newPassword.get().findViewById(R.id.sendNewPasswordButton).performClick();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // A failed change leaves the latest dialog no longer showing and shows the no-connection
        // toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // Turned while the change runs: the old screen's reply is dropped, the new screen's own goes through.
        StubServer.setReachable(true);
        newPassword.get().findViewById(R.id.sendNewPasswordButton).performClick();
        // recreate runs while the first click's task is still waiting in the paused executor.
        newPassword.recreate();
        background.runAll();
        ShadowLooper.idleMainLooper();
        newPassword.get().findViewById(R.id.sendNewPasswordButton).performClick();
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verificationAfterNoConnectionAndAServerError() {
        VerificationActivity activity = verification("nok", "Nok12345", "TCHNOK0000000002");
        Eventually.until("stored e-mail", () -> field(activity, R.id.emailText).equals("nok@acmail.test"));
        StubServer.setReachable(false);
        activity.findViewById(R.id.emailImage).performClick();
        // With the server unreachable, the e-mail check ends with the spinner hidden and Continue
        // shown again.
        Eventually.until("spinner gone", () -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continueButton).getVisibility());
        StubServer.setReachable(true);

        // An account the server no longer has: its error reply leaves Continue disabled.
        VerificationActivity gone = verification("gone", "Gone1234", "TCHGONE000000009");
        type(gone, R.id.phoneNumberText, "+66811112222");
        clickFor(gone.findViewById(R.id.mobileImage), R.string.otp_send);
        enterOtp(gone, sms("+66811112222"));
        // The server's error text is shown as sent.
        Eventually.until("the error", () -> "Something Went Wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone.findViewById(R.id.continueButton).isEnabled());
    }

    /** The same code with its first digit changed. */
    private static String wrong(String code) {
        // Adds one to the first digit, wrapping 9 to 0, so the result always differs in exactly
        // that digit. For example, "482913" becomes "582913" and "913000" becomes "013000".
        return (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
    }
}
