/*
 * Drives the customer screen in Robolectric against a stub server that each test starts, resets
 * and then logs into as one user with KEY. Because the screen loads data in the background, every
 * check waits through Eventually until its condition holds. The helpers find the list on the
 * ViewPager2 page now shown, type into the area fields, wait for suggestions, and read the started
 * intents and toasts. The tests cover loading and area filtering, the saved tab's row buttons,
 * password change and log out, the payment and blocked rules for mail, and a fragment that, when
 * returned to, shows its rows again and starts exactly one refresh timer.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubserver.StubServer;

/**
 * The main screen against the stub server: the customer list and its area filter, saved
 * customers, change password and log out; then the filter and payment rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class CustomersTest {
    /**
     * The logged-in user's key. StubServer.setPaid marks the same key, so payment applies to the
     * user the screen shows.
     */
    private static final String KEY = "TCHSOMCHAI000001";

    @Before
    public void setUp() throws Exception {
        // The tests depend on the server's starting data. One test changes the password, yet
        // another still expects Cool1234, and reachability and payment are set per test, so reset
        // must run before every login.
        StubServer.start();
        StubServer.reset();
        // The login is stored before open() builds any screen, so each activity starts out logged
        // in.
        StoredLogin.logIn("somchai", "Cool1234", KEY);
    }

    private static CustomerActivity open() {
        // setup() takes the activity through create, start and resume, so its views can be found
        // as soon as get() returns.
        return Robolectric.buildActivity(CustomerActivity.class).setup().get();
    }

    /** The shown tab's list, once it holds this many laid-out rows. */
    private static RecyclerView rows(CustomerActivity activity, int count) {
        // Besides the item count, the last row must have a view holder. Otherwise alias() and
        // row() could reach a row that is counted but not yet laid out, and get a null holder.
        Eventually.until(count + " rows", () -> {
            RecyclerView list = listOf(activity);
            // The list is null until the page is bound. The visibility check matters because an
            // empty result hides the list (GONE) and shows a message instead.
            return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                    && list.getAdapter().getItemCount() == count
                    && list.findViewHolderForAdapterPosition(count - 1) != null;
        });
        return listOf(activity);
    }

    private static RecyclerView listOf(CustomerActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.serviceViewPager);
        // ViewPager2's first child is its inner RecyclerView, and the page for getCurrentItem() is
        // its holder at that position. After tab 1 is selected, this reads page 1's list.
        RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0))
                .findViewHolderForAdapterPosition(pager.getCurrentItem());
        return page == null ? null : page.itemView.findViewById(R.id.customer_list_recycler_view);
    }

    private static View row(RecyclerView list, int position, int id) {
        // Throws NullPointerException for a row that is not laid out, so callers first go through
        // rows().
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String alias(RecyclerView list, int position) {
        return ((TextView) row(list, position, R.id.aliasTextView)).getText().toString();
    }

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Types into an area field as the user does: focus first, since only a focused edit filters. */
    private static void type(CustomerActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // The screen upper-cases what is typed: "laos" reads back as "LAOS".
        field.setText(text);
    }

    /** Waits for an area field's suggestions, which the user picks the next level from. */
    private static void suggests(CustomerActivity activity, int id, int count) {
        AutoCompleteTextView field = activity.findViewById(id);
        // The count must match exactly, so a list still holding the previous level's suggestions
        // does not satisfy the wait.
        Eventually.until(count + " suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() == count);
    }

    private static Intent started(CustomerActivity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // started screen. It fails with a NullPointerException if nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void changePassword(CustomerActivity activity, String old, String fresh, String retype) {
        shadowOf(activity).clickMenuItem(R.id.change_password);
        // The looper is run once so the dialog opened by the menu item exists, and once more after
        // the click so the reply's handling runs. The outcome is then read from a toast.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldPasswordText)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPasswordText)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.retypePasswordText)).setText(retype);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String nextToast() {
        Eventually.until("a toast", () -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Clearing the toast makes the next call wait for a new toast, rather than return the old
        // one when a test makes several attempts.
        ShadowToast.reset();
        return text;
    }

    @Test
    public void customerListLoadsAndFiltersByCountry() {
        CustomerActivity activity = open();
        // Unfiltered, all five customers are listed. Typing the country narrows them to the two in
        // Laos, in alias order.
        RecyclerView list = rows(activity, 5);
        assertEquals("Siam Hotel", alias(list, 0));
        type(activity, R.id.countryText, "laos");
        assertEquals("LAOS", ((EditText) activity.findViewById(R.id.countryText)).getText().toString());
        list = rows(activity, 2);
        assertEquals("Lao Plaza", alias(list, 0));
        assertEquals("Mekong Inn", alias(list, 1));
    }

    @Test
    public void savedCustomersOpenMapDevicesAddressesAndMailWherePermitted() {
        CustomerActivity activity = open();
        rows(activity, 5);
        ((TabLayout) activity.findViewById(R.id.serviceTab)).getTabAt(1).select();
        RecyclerView list = rows(activity, 3);
        assertEquals("Siam Hotel", alias(list, 0));
        assertEquals("99 Witthayu Road", ((TextView) row(list, 0, R.id.addressTextView)).getText().toString());

        row(list, 0, R.id.locationImageView).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // With coordinates, the map intent carries the latitude and longitude twice, zoom 16, and
        // a label in parentheses. The data string also serves as the failure message.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:13.7383,100.5468?z=16&q=13.7383,100.5468("));
        row(list, 0, R.id.deviceImageView).performClick();
        // The device and address screens get the customer's key as apiKeyCustomer. The mail screen
        // gets the alias as officeName.
        assertEquals("CUSSIAMHOTEL0001", started(activity, DeviceActivity.class).getStringExtra("apiKeyCustomer"));
        row(list, 0, R.id.addressImageView).performClick();
        assertEquals("CUSSIAMHOTEL0001", started(activity, AddressActivity.class).getStringExtra("apiKeyCustomer"));
        row(list, 0, R.id.mailImageView).performClick();
        assertEquals("Siam Hotel", started(activity, ComposeMessageActivity.class).getStringExtra("officeName"));

        // River Cafe keeps its address and other locations to itself; Beach Spa its devices,
        // and Beach Spa has no coordinates, so the map searches its address.
        assertEquals("River Cafe", alias(list, 1));
        assertEquals(View.GONE, row(list, 1, R.id.addressTextView).getVisibility());
        assertFalse(row(list, 1, R.id.locationImageView).isEnabled());
        assertFalse(row(list, 1, R.id.addressImageView).isEnabled());
        assertTrue(row(list, 1, R.id.deviceImageView).isEnabled());
        assertFalse(row(list, 2, R.id.deviceImageView).isEnabled());
        row(list, 2, R.id.locationImageView).performClick();
        // Without coordinates, the point is 0,0 and the query is the URL-encoded full address:
        // spaces become %20 and commas %2C.
        assertEquals("geo:0,0?q=7%20Bangtao%20Road%2C%20Choengthale%2C%20Thalang%2C%20Phuket%2C%20Thailand",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() {
        CustomerActivity activity = open();
        changePassword(activity, "Cool1234", "Fresh5678", "Fresh5678");
        assertEquals(string(R.string.change_success), nextToast());
        UserPreferences preferences = new UserPreferences(activity);
        // A successful change also replaces the password stored for the logged-in user.
        assertEquals("Fresh5678", preferences.getLoggedInUser().getPassword());

        // The stored login is cleared, so LoginActivity gets in only through the server accepting
        // the new password typed into its form.
        preferences.clearUserData();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameText)).setText("somchai");
        ((EditText) login.findViewById(R.id.passwordText)).setText("Fresh5678");
        login.findViewById(R.id.loginButton).performClick();
        // peek leaves the intent queued, so the next line can still take it and check its class.
        Eventually.until("CustomerActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(CustomerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusesBlankUnequalAndWrongOld() {
        CustomerActivity activity = open();
        // Three refusals in turn, each with its own toast: a blank old password, a retype that
        // differs, and an old password the server rejects. After all three, the stored password is
        // still Cool1234.
        changePassword(activity, "", "Fresh5678", "Fresh5678");
        assertEquals(string(R.string.blank_change_password), nextToast());
        changePassword(activity, "Cool1234", "Fresh5678", "Fresh5679");
        assertEquals(string(R.string.new_password_unequal), nextToast());
        changePassword(activity, "Wrong000", "Fresh5678", "Fresh5678");
        assertEquals(string(R.string.change_failed), nextToast());
        assertEquals("Cool1234", new UserPreferences(activity).getLoggedInUser().getPassword());
    }

    @Test
    public void logOutForgetsTheLoginStopsTheMailJobAndShowsLogin() {
        CustomerActivity activity = open();
        rows(activity, 5);
        assertTrue(MailService.isServiceAlarmOn(activity));
        shadowOf(activity).clickMenuItem(R.id.logout);
        // Log out clears the stored API key, stops the mail alarm, shows its toast, finishes the
        // screen and starts LoginActivity, all before the menu click returns.
        assertNull(new UserPreferences(activity).getLoggedInUser().getApikey());
        assertFalse(MailService.isServiceAlarmOn(activity));
        assertEquals(string(R.string.logout_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(activity, LoginActivity.class)).setup().get();
        assertTrue(login.findViewById(R.id.loginButton).isShown());
        // With the login forgotten, the login screen stays put: its button is shown and it starts
        // no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachAreaLevelNarrowsAndEmptyingOneWidens() {
        CustomerActivity activity = open();
        rows(activity, 5);
        // Trace: Thailand leaves 3 of 5 and offers 2 provinces. Bangkok leaves 2 and offers 2
        // districts. Bangrak leaves only River Cafe and offers 3 sub-districts. Silom leaves none.
        type(activity, R.id.countryText, "Thailand");
        rows(activity, 3);
        suggests(activity, R.id.provinceText, 2);
        // Part of a province name is no province: the list stays at the country's customers.
        type(activity, R.id.provinceText, "bang");
        // Eventually serves here as a 1.5 second wait, so a filter reply for "bang" would have
        // time to arrive before the count of 3 is checked again.
        long until = System.currentTimeMillis() + 1500;
        Eventually.until("a reply that should not come", () -> System.currentTimeMillis() > until);
        rows(activity, 3);
        type(activity, R.id.provinceText, "bangkok");
        rows(activity, 2);
        suggests(activity, R.id.districtText, 2);
        type(activity, R.id.districtText, "bangrak");
        assertEquals("River Cafe", alias(rows(activity, 1), 0));
        suggests(activity, R.id.subDistrictText, 3);
        type(activity, R.id.subDistrictText, "silom");
        TextView empty = activity.findViewById(R.id.empty_service_list);
        // With no match, the empty view reads no_customer and the list is hidden.
        Eventually.until("no customer", () -> empty.getText().toString().equals(string(R.string.no_customer)));
        assertEquals(View.GONE, listOf(activity).getVisibility());

        // Emptying the levels from the lowest up widens the list again: 1, then 2, then 3, then
        // all 5.
        type(activity, R.id.subDistrictText, "");
        assertEquals("River Cafe", alias(rows(activity, 1), 0));
        type(activity, R.id.districtText, "");
        rows(activity, 2);
        type(activity, R.id.provinceText, "");
        rows(activity, 3);
        type(activity, R.id.countryText, "");
        rows(activity, 5);
    }

    @Test
    public void anAreaNameWithASpaceLoadsTheLevelBelowIt() {
        CustomerActivity activity = open();
        rows(activity, 5);
        // Cambodia offers 2 provinces. Picking "phnom penh", which has a space, still loads its 1
        // district.
        type(activity, R.id.countryText, "cambodia");
        suggests(activity, R.id.provinceText, 2);
        type(activity, R.id.provinceText, "phnom penh");
        suggests(activity, R.id.districtText, 1);
    }

    @Test
    public void aProvinceTypedWhileItsListCannotLoadShowsNoConnection() {
        CustomerActivity activity = open();
        rows(activity, 5);
        // The country suggestions are awaited while the server is still reachable. After that,
        // only the province list can fail, and typing a province shows no_connection in the list
        // area.
        suggests(activity, R.id.countryText, 3);
        StubServer.setReachable(false);
        type(activity, R.id.countryText, "thailand");
        type(activity, R.id.provinceText, "b");
        TextView empty = activity.findViewById(R.id.empty_service_list);
        Eventually.until("no connection", () -> empty.getText().toString().equals(string(R.string.no_connection)));
    }

    /**
     * Detaches and attaches the screen's fragment, as a return from the back stack does: the view is
     * made anew while the fragment lives on, and starts one refresh timer.
     */
    private static View returnTo(FragmentActivity activity, Class<? extends Fragment> type) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = null;
        // The loop keeps the last fragment of the given type that the manager holds.
        for (Fragment each : manager.getFragments()) {
            fragment = type.isInstance(each) ? each : fragment;
        }
        // commitNow applies each change at once, so the view is gone after detach and made anew
        // after attach. That is why the timer threads can be counted just around the attach.
        manager.beginTransaction().detach(fragment).commitNow();
        Set<Thread> before = DevicesTest.timers();
        manager.beginTransaction().attach(fragment).commitNow();
        Set<Thread> started = DevicesTest.timers();
        // Only threads new since before the attach are left. Exactly one must remain, and the
        // fragment's class name serves as the failure message.
        started.removeAll(before);
        assertEquals(type.getSimpleName(), 1, started.size());
        return fragment.getView();
    }

    private static RecyclerView listShows(View view, int id, int count) {
        RecyclerView list = view.findViewById(id);
        // Unlike rows(), this checks only the adapter count, since the view may not sit inside the
        // pager.
        Eventually.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void aListReturnedToShowsItsRowsAgainAndStartsOneTimer() {
        CustomerActivity activity = open();
        rows(activity, 5);
        // The unfiltered list shows its 5 rows again after the return, and the saved list its 3.
        listShows(returnTo(activity, CustomerListFragment.class), R.id.customer_list_recycler_view, 5);
        ((TabLayout) activity.findViewById(R.id.serviceTab)).getTabAt(1).select();
        rows(activity, 3);
        listShows(returnTo(activity, SavedCustomerFragment.class), R.id.customer_list_recycler_view, 3);

        AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class,
                AddressActivity.newIntent(activity, "CUSSIAMHOTEL0001")).setup().get();
        listShows(addresses.findViewById(R.id.fragment_container), R.id.address_list_recycler_view, 2);
        RecyclerView list = listShows(returnTo(addresses, AddressFragment.class),
                R.id.address_list_recycler_view, 2);
        // The returned address list must also be on screen with both rows laid out, not only hold
        // them in its adapter.
        Eventually.until("the rows shown", () -> list.isShown() && list.findViewHolderForAdapterPosition(1) != null);
    }

    @Test
    public void mailButtonsNeedPaymentAndAnUnblockedCustomer() {
        // Unpaid, the mail button is off on every row. The alias is the failure message.
        RecyclerView list = rows(open(), 5);
        for (int i = 0; i < 5; i++) {
            assertFalse(alias(list, i), row(list, i, R.id.mailImageView).isEnabled());
        }

        // Payment applies only to a newly opened screen, so a second activity is built after
        // setPaid.
        StubServer.setPaid(KEY, true);
        CustomerActivity activity = open();
        list = rows(activity, 5);
        // Once paid, rows 1 and 4 stay off as blocked customers and the rest are on. Row 3, Lao
        // Plaza, opens the compose screen with its key and alias.
        boolean[] blocked = {false, true, false, false, true};
        for (int i = 0; i < 5; i++) {
            assertEquals(alias(list, i), !blocked[i], row(list, i, R.id.mailImageView).isEnabled());
        }
        row(list, 3, R.id.mailImageView).performClick();
        Intent compose = started(activity, ComposeMessageActivity.class);
        assertEquals("CUSLAOPLAZA00003", compose.getStringExtra("apiKey"));
        assertEquals("Lao Plaza", compose.getStringExtra("officeName"));
    }

    @Test
    public void unreachableServerShowsNoConnection() {
        // The server is made unreachable before the screen opens. Both a toast and the empty view
        // then read no_connection.
        StubServer.setReachable(false);
        CustomerActivity activity = open();
        assertEquals(string(R.string.no_connection), nextToast());
        Eventually.until("no connection", () -> {
            // The lookup is done inside the wait because the empty view may not exist yet when the
            // wait begins.
            TextView empty = activity.findViewById(R.id.empty_service_list);
            return empty != null && empty.getText().toString().equals(string(R.string.no_connection));
        });
    }
}
