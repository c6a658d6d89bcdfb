/*
 * Drives EditProfileActivity and MapsActivity under Robolectric against StubServer, whose recorded
 * accounts the assertions read back alongside the screen state. Server calls finish on background
 * threads, so every step that waits on one polls with Eventually until a toast, a log line, a
 * filled field or an idle AsyncTask pool shows up. Dialogs are reached through their fragment tags
 * after the main looper is idled. Map tests take the intent the profile's location icon starts,
 * build MapsActivity from it, and hand the finished map's result back to the profile with
 * receiveResult.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleRegistry;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Edit profile (load, unlock, verify, update, the location result) and the map location screen
 * (on the map and geocoder stand-ins) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * API keys passed to StoredLogin.logIn; the tests read SOMCHAI's server record at account
     * index 0 and NOK's at index 1.
     */
    private static final String SOMCHAI = "TCHSOMCHAI000001";
    private static final String NOK = "TCHNOK0000000002";
    /**
     * Order matters: enterOtp puts digit i of the code into box i, so this must list exactly six
     * ids in box order.
     */
    private static final int[] OTP_BOXES = {R.id.etC1, R.id.etC2, R.id.etC3, R.id.etC4, R.id.etC5, R.id.etC6};

    /**
     * Resetting on every test keeps phone, email and location changes from leaking between tests;
     * the stored login makes every activity open as SOMCHAI unless a test logs in again and
     * overwrites it.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        StoredLogin.logIn("somchai", "Cool1234", SOMCHAI);
    }


    /**
     * Toasts are checked by text, so expected values are resolved from the same string resources
     * the app uses.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Parses the whole server state on each call, so a read always reflects the requests made so
     * far; the index is the position in the "accounts" array.
     */
    private static JSONObject account(int index) throws Exception {
        return new JSONObject(StubServer.getState()).getJSONArray("accounts").getJSONObject(index);
    }

    /** Opens the profile from CustomerActivity's menu and waits for the fields to fill. */
    private static EditProfileActivity openProfile() {
        // clickMenuItem only records the started intent, so the profile is then built by hand from
        // that intent, keeping whatever extras the menu added.
        CustomerActivity customers = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        shadowOf(customers).clickMenuItem(R.id.edit_profile);
        Intent intent = shadowOf(customers).getNextStartedActivity();
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // The profile loads asynchronously; a non-empty user name is the sign that the fields have
        // been filled.
        Eventually.until("the profile", () -> field(activity, R.id.userNameText).length() > 0);
        return activity;
    }

    private static AlertDialog dialog(EditProfileActivity activity, String tag) {
        // Idling first lets the pending fragment transaction that shows the dialog commit; without
        // it findFragmentByTag would find nothing.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    private static void toastAfter(Runnable action) {
        // Resetting first stops a toast from an earlier step from ending the wait; any toast ends
        // it, and callers then assert which one it was.
        ShadowToast.reset();
        action.run();
        Eventually.until("a toast", () -> ShadowToast.getLatestToast() != null);
    }

    /** Taps a lock icon and answers the password dialog. */
    private static void unlock(EditProfileActivity activity, int lockId, String password) {
        activity.findViewById(lockId).performClick();
        AlertDialog dialog = dialog(activity, "DialogPassword");
        ((EditText) dialog.findViewById(R.id.passwordUnlockText)).setText(password);
        // The password is checked by the server, so the click is followed by a wait for the reply
        // toast.
        toastAfter(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    /** Types the code into the OTP dialog and presses OK, waiting for the given toast. */
    private static void enterOtp(EditProfileActivity activity, String code, int toastId) {
        AlertDialog otp = dialog(activity, "DialogOTP");
        // The code needs at least six characters; substring would throw on a shorter one.
        for (int i = 0; i < 6; i++) {
            ((EditText) otp.findViewById(OTP_BOXES[i])).setText(code.substring(i, i + 1));
        }
        ShadowToast.reset();
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for this exact text rather than any toast; the text also serves as the wait's
        // label.
        Eventually.until(text(toastId), () -> text(toastId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int tint(EditProfileActivity activity) {
        // Reads the location icon's tint, which tests compare with resolved colours to tell a
        // placed account from an unplaced one.
        return ImageViewCompat.getImageTintList((ImageView) activity.findViewById(R.id.locationImageView)).getDefaultColor();
    }

    @Test
    public void editProfileUnlocksVerifiesTheNewPhoneAndUpdates() throws Exception {
        EditProfileActivity activity = openProfile();
        EditText phone = field(activity, R.id.phoneNumberText);
        assertEquals("Somchai", field(activity, R.id.userFirstNameText).getText().toString());
        assertEquals("+66812345678", phone.getText().toString());
        // The phone field starts locked, with only its unlock icon enabled.
        assertFalse(phone.isEnabled());
        assertTrue(activity.findViewById(R.id.unLockMobileImage).isEnabled());

        unlock(activity, R.id.unLockMobileImage, "Cool1234");
        assertEquals(text(R.string.mobile_unlock), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.isEnabled());

        phone.setText("+66899999999");
        // Clearing the log makes the FirebaseAuth entries that follow come only from this click.
        ShadowLog.clear();
        activity.findViewById(R.id.mobileImage).performClick();
        Eventually.until("the SMS", () -> !ShadowLog.getLogsForTag("FirebaseAuth").isEmpty());
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuth");
        // The newest entry is taken; it has the form "SMS to <number>: <code>", and the code is
        // its last six characters.
        String message = sms.get(sms.size() - 1).msg;
        assertTrue(message, message.startsWith("SMS to +66899999999: "));
        enterOtp(activity, message.substring(message.length() - 6), R.string.mobile_verified);
        assertFalse(phone.isEnabled());
        // The server already holds the new number and mobile_auth 1 once the code is verified,
        // before Update is pressed.
        assertEquals("+66899999999", account(0).getString("phonenumber"));
        assertEquals(1, account(0).getInt("mobile_auth"));

        field(activity, R.id.officeNameText).setText("Cool Air Plus");
        toastAfter(() -> activity.findViewById(R.id.updateButton).performClick());
        assertEquals(text(R.string.update_profile_success), ShadowToast.getTextOfLatestToast());
        // A successful update starts CustomerActivity.
        assertEquals(CustomerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cool Air Plus", account(0).getString("officename"));
    }

    @Test
    public void newCountryClearsThePlacesThenUpdateNeedsRequiredFieldsAndAPhoneWithoutLeadingZero() {
        StoredLogin.logIn("nok", "Nok12345", NOK);
        EditProfileActivity activity = openProfile();
        // Lowercase input is upper-cased and changing the country clears the province, district
        // and address; province is then editable while district stays locked.
        field(activity, R.id.countryText).setText("cambodia");
        Eventually.until("places cleared", () -> field(activity, R.id.provinceText).length() == 0);
        assertEquals("CAMBODIA", field(activity, R.id.countryText).getText().toString());
        assertTrue(field(activity, R.id.provinceText).isEnabled());
        assertFalse(field(activity, R.id.districtText).isEnabled());
        assertEquals(0, field(activity, R.id.addressText).length());
        // With required fields empty, Update stops at the blank_profile toast.
        toastAfter(() -> activity.findViewById(R.id.updateButton).performClick());
        assertEquals(text(R.string.blank_profile), ShadowToast.getTextOfLatestToast());

        // Nok has nothing verified, so a valid update continues to verification.
        EditProfileActivity again = openProfile();
        // A number with a leading zero is refused and nothing is started.
        field(again, R.id.phoneNumberText).setText("0812345678");
        toastAfter(() -> again.findViewById(R.id.updateButton).performClick());
        assertEquals(text(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        // This number has no plus and no leading zero and passes, leading to VerificationActivity
        // with NOK's key as "api_key".
        field(again, R.id.phoneNumberText).setText("8562099999999");
        toastAfter(() -> again.findViewById(R.id.updateButton).performClick());
        assertEquals(text(R.string.continue_verification), ShadowToast.getTextOfLatestToast());
        Intent verification = shadowOf(again).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals(NOK, verification.getStringExtra("api_key"));
    }

    @Test
    public void unlockNeedsTheAccountPasswordThenTheNewEmailIsVerifiedByCode() throws Exception {
        EditProfileActivity activity = openProfile();
        EditText email = field(activity, R.id.emailText);
        // An empty password gets its own toast; a wrong one gets password_invalid and leaves the
        // email locked and email_auth unchanged at 1.
        unlock(activity, R.id.unLockEmailImage, "");
        assertEquals(text(R.string.blank_password_mobile), ShadowToast.getTextOfLatestToast());
        unlock(activity, R.id.unLockEmailImage, "Wrong123");
        assertEquals(text(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isEnabled());
        assertEquals(1, account(0).getInt("email_auth"));

        unlock(activity, R.id.unLockEmailImage, "Cool1234");
        assertEquals(text(R.string.email_unlock), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isEnabled());
        // Once unlocked, the unlock icon itself is disabled.
        assertFalse(activity.findViewById(R.id.unLockEmailImage).isEnabled());

        email.setText("somchai@newmail.test");
        toastAfter(() -> activity.findViewById(R.id.emailImage).performClick());
        assertEquals(text(R.string.otp_send), ShadowToast.getTextOfLatestToast());
        // The email code is read from the server's record for the account rather than from a log.
        enterOtp(activity, StubServer.getOtp(SOMCHAI), R.string.email_verified);
        assertFalse(email.isEnabled());
        assertEquals("somchai@newmail.test", account(0).getString("email"));
        assertEquals(1, account(0).getInt("email_auth"));
    }

    @Test
    public void typingInTheProfileAddsNoObservers() {
        EditProfileActivity activity = openProfile();
        LifecycleRegistry lifecycle = (LifecycleRegistry) activity.getLifecycle();
        // If text changes registered lifecycle observers, five appends would raise this count by
        // five.
        int observers = lifecycle.getObserverCount();
        EditText office = field(activity, R.id.officeNameText);
        for (String letter : new String[]{" ", "P", "l", "u", "s"}) {
            office.append(letter);
        }
        assertEquals(observers, lifecycle.getObserverCount());
    }

    @Test
    public void aPhoneOfJustAPlusIsVerifiedAndUpdatedLikeAShortNumber() throws Exception {
        EditProfileActivity activity = openProfile();
        unlock(activity, R.id.unLockMobileImage, "Cool1234");
        // A lone plus still gets a code sent, and Update then succeeds.
        field(activity, R.id.phoneNumberText).setText("+");
        toastAfter(() -> activity.findViewById(R.id.mobileImage).performClick());
        assertEquals(text(R.string.otp_send), ShadowToast.getTextOfLatestToast());
        toastAfter(() -> activity.findViewById(R.id.updateButton).performClick());
        assertEquals(text(R.string.update_profile_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUpdateButtonComesBackWhenTheEmailCodeCannotBeSent() throws Exception {
        EditProfileActivity activity = openProfile();
        unlock(activity, R.id.unLockEmailImage, "Cool1234");
        field(activity, R.id.emailText).setText("somchai@newmail.test");
        // Waits for the opening and unlock requests to finish so their log lines don't mix with
        // this click's.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Eventually.until("no requests", () -> pool.getActiveCount() == 0);
        ShadowLog.clear();
        activity.findViewById(R.id.emailImage).performClick();
        // The device check answers; the server is gone before the code is sent.
        while (ShadowLog.getLogsForTag("HttpParse").isEmpty()) {
            Thread.sleep(20);
        }
        StubServer.setReachable(false);
        // Done when the pool is idle and a "false" parse result has been logged for the failed
        // request.
        Eventually.until("the failed code request", () -> pool.getActiveCount() == 0
                && ShadowLog.getLogsForTag("HttpParse").stream().anyMatch(log -> log.msg.equals("false")));
        // Idling runs the posted result handlers, which hide the progress bar and bring Update
        // back.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateButton).getVisibility());
    }

    @Test
    public void withoutTheServerARecreatedProfileTakesACountry() {
        StubServer.setReachable(false);
        ShadowLog.clear();
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class,
                EditProfileActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        // With the server unreachable, the profile's start-up requests fail; the wait is for two
        // "false" parse results and an idle pool before recreating.
        Eventually.until("the failed requests", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && ShadowLog.getLogsForTag("HttpParse").stream().filter(log -> log.msg.equals("false")).count() == 2);
        EditText country = field(controller.recreate().get(), R.id.countryText);
        // The new instance still upper-cases the country as it is typed.
        country.setText("t");
        assertEquals("T", country.getText().toString());
    }

    @Test
    public void aProfileRecreatedWhileLoadingFillsFromTheLoad() {
        // Holds AsyncTask work until runAll, so the activity is recreated while its load is still
        // pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class,
                EditProfileActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        EditProfileActivity activity = controller.recreate().get();
        // Running the load and then the main looper delivers its result, which fills the recreated
        // instance.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("somchai", field(activity, R.id.userNameText).getText().toString());
    }

    /** The map intent that the profile's location icon starts for its result. */
    private static Intent mapIntent(EditProfileActivity profile) {
        profile.findViewById(R.id.locationImageView).performClick();
        // The same intent is later passed to receiveResult as the request, so the reply reaches
        // the right result handler.
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    /** Opens the map and waits for the marker with that title. */
    private static MapsActivity openMap(Intent intent, String marker) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        waitForMarker(maps, marker);
        return maps;
    }

    private static View mapView(MapsActivity maps) {
        // The map fragment's view carries the current marker's title as its content description;
        // that is what waitForMarker reads.
        return maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static void waitForMarker(MapsActivity maps, String title) {
        // String.valueOf turns a missing description into "null", so the check does not throw
        // before a marker exists.
        Eventually.until("the marker " + title, () -> title.equals(String.valueOf(mapView(maps).getContentDescription())));
    }

    /** Drags by touch from the centre of the map, where the camera puts the marker: right and up. */
    private static void drag(MapsActivity maps) {
        View map = mapView(maps);
        // Starts at the view centre, where the marker sits, and ends 40 px right and 30 px up;
        // upward on screen raises latitude and rightward raises longitude.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // All three events share the same down time so they form one gesture.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + 20, y - 15, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + 40, y - 30, 0));
    }

    /** Presses Update location; the map screen finishes with the marker's place, or with a cancel. */
    private static Intent update(MapsActivity maps) {
        maps.findViewById(R.id.updateLocationButton).performClick();
        // Update location always finishes the screen; only a RESULT_OK finish carries a place.
        assertTrue(maps.isFinishing());
        return shadowOf(maps).getResultCode() == Activity.RESULT_OK ? shadowOf(maps).getResultIntent() : null;
    }

    @Test
    public void mapDragReturnsTheNewPlaceWhichTheProfilePostsAndHandsToTheNextMap() throws Exception {
        EditProfileActivity profile = openProfile();
        Intent intent = mapIntent(profile);
        // The address extra is built from the profile's address, sub-district, district, province
        // and country fields.
        assertEquals("88 Silom Road, SILOM, BANGRAK, BANGKOK, THAILAND", intent.getStringExtra("address"));
        MapsActivity maps = openMap(intent, "Cool Air Service");
        drag(maps);
        Intent result = update(maps);
        double latitude = result.getDoubleExtra(MapsActivity.ARG_LATITUDE, 0);
        double longitude = result.getDoubleExtra(MapsActivity.ARG_LONGITUDE, 0);
        // Dragged up and right from the stored coordinates.
        assertTrue(latitude + "," + longitude, latitude > 13.7262 && latitude < 13.74 && longitude > 100.5234 && longitude < 100.54);

        toastAfter(() -> shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, result));
        assertEquals(text(R.string.update_location_success), ShadowToast.getTextOfLatestToast());
        // The posted coordinates are stored exactly as the map returned them.
        assertEquals(latitude, account(0).getDouble("latitude"), 0);
        assertEquals(longitude, account(0).getDouble("longitude"), 0);
        // A saved location turns the icon green, and the next map intent starts from the new
        // place.
        assertEquals(activityColor(R.color.green_300), tint(profile));
        Intent next = mapIntent(profile);
        assertEquals(latitude, next.getDoubleExtra("latitude", 0), 0);
        assertEquals(longitude, next.getDoubleExtra("longitude", 0), 0);
    }

    @Test
    public void mapPutsAnUnplacedAccountAtItsGeocodedAddressAndAnUnknownAddressGetsNoMarker() throws Exception {
        StoredLogin.logIn("nok", "Nok12345", NOK);
        EditProfileActivity profile = openProfile();
        // An account with no stored location shows the blue tint before any map is opened.
        assertEquals(activityColor(R.color.blue_501), tint(profile));
        Intent intent = mapIntent(profile);
        Intent result = update(openMap(intent, "Nok Aircon"));
        // Haisok, the address's sub-district, in stubs/geocoder/places.txt.
        assertEquals(17.97, result.getDoubleExtra(MapsActivity.ARG_LATITUDE, 0), 0.001);
        assertEquals(102.611, result.getDoubleExtra(MapsActivity.ARG_LONGITUDE, 0), 0.001);
        toastAfter(() -> shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, result));
        assertEquals(text(R.string.update_location_success), ShadowToast.getTextOfLatestToast());
        assertEquals(17.97, account(1).getDouble("latitude"), 0.001);
        assertEquals(activityColor(R.color.green_300), tint(profile));

        ShadowLog.clear();
        Intent nowhere = MapsActivity.newIntent(profile, "Nok Aircon", "1 Nowhere Lane, ATLANTIS", 100, 200);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, nowhere).setup().get();
        // Waits for the CheckAddress parse to be logged and the pool to idle, then idles the main
        // looper so its result is handled.
        Eventually.until("CheckAddress handled", () -> !ShadowLog.getLogsForTag("HttpParse").isEmpty()
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
        // For an address that can't be geocoded, no marker is placed despite the coordinates
        // passed in.
        assertNull(mapView(maps).getContentDescription());
        ShadowToast.reset();
        // Without a marker, Update location cancels and shows no_update_location.
        assertNull(update(maps));
        assertEquals(text(R.string.no_update_location), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A cancelled result reaches the profile without any toast.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anAddressReplyBeforeTheMapIsReadyPlacesTheMarkerOnceItIs() {
        // The reply is in before the map host hands over the map, as on a device slow to load it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openMap(MapsActivity.newIntent(RuntimeEnvironment.getApplication(), "Cool Air Service",
                "88 Silom Road, SILOM, BANGRAK, BANGKOK, THAILAND", 13.7262, 100.5234), "Cool Air Service");
    }

    @Test
    public void aDraggedMarkerStaysThroughRecreation() {
        Intent intent = MapsActivity.newIntent(RuntimeEnvironment.getApplication(), "Cool Air Service",
                "88 Silom Road, SILOM, BANGRAK, BANGKOK, THAILAND", 13.7262, 100.5234);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        waitForMarker(controller.get(), "Cool Air Service");
        drag(controller.get());
        // Recreating after the drag must keep the dragged position rather than the starting
        // coordinates.
        MapsActivity maps = controller.recreate().get();
        waitForMarker(maps, "Cool Air Service");
        Intent result = update(maps);
        assertTrue(result.getDoubleExtra(MapsActivity.ARG_LATITUDE, 0) > 13.7262);
        assertTrue(result.getDoubleExtra(MapsActivity.ARG_LONGITUDE, 0) > 100.5234);
    }

    private static int activityColor(int colorId) {
        // Resolves a colour resource for comparison with the icon's tint.
        return RuntimeEnvironment.getApplication().getColor(colorId);
    }
}
