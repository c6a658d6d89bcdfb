/*
 * Drives the customer, device, graph, history and address screens under Robolectric against the
 * stub server, asserting on views, drawn gauge calls and chart limit lines. Every test starts a
 * screen either by tapping through a saved customer's row or from an intent, then waits with
 * Eventually until background loads have filled the views before it asserts anything. The helpers
 * start, list, row, text, drawn, chart and limits are package-level so GaugeGraphRulesTest can
 * reuse them. The last three tests look at what survives a refresh, a back-stack return and a
 * pause: the gauge bands and the Timer threads.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Against the stub server: a saved customer's devices with their gauges, a device's
 * graph, its service history, and the customer's addresses with the default switch.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Customer id whose devices, history and addresses the tests open directly, without tapping
     * through CustomerActivity.
     */
    static final String SIAM = "CUSSIAMHOTEL0001";

    /**
     * The stub server is started and reset and a login is stored before any activity is built,
     * because each test builds screens that fetch from that server as that user.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        StoredLogin.logIn("somchai", "Cool1234", "TCHSOMCHAI000001");
    }

    /** Taps an icon of a saved customer's row in CustomerActivity and returns the started intent. */
    private static Intent fromSavedCustomer(String name, int icon) {
        CustomerActivity customers = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        ViewPager2 pager = customers.findViewById(R.id.serviceViewPager);
        // The pager has no adapter until the activity has set up its tabs, so switching tabs
        // before this wait would do nothing.
        Eventually.until("the tabs", () -> pager.getAdapter() != null);
        // Page 1 is the saved-customer tab. Passing false skips the smooth scroll, so that page is
        // selected at once.
        pager.setCurrentItem(1, false);
        // A one-element array, because the lambda below can only assign into an effectively final
        // holder.
        RecyclerView[] list = new RecyclerView[1];
        Eventually.until("the saved customers", () -> {
            for (Fragment fragment : customers.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SavedCustomerFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.customer_list_recycler_view);
                }
            }
            // The wait ends only once the saved-customer fragment has a view and its list has laid
            // out at least one row.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        // The name must belong to a laid-out row, because the loop has no other exit. The activity
        // that the click starts is read back from the shadow and is not run.
        for (int i = 0; ; i++) {
            if (text(row(list[0], i), R.id.aliasTextView).equals(name)) {
                row(list[0], i).findViewById(icon).performClick();
                return shadowOf(customers).getNextStartedActivity();
            }
        }
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // Checks that the intent targets the expected activity, so a tap that opens the wrong
        // screen fails here rather than in a later view lookup.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Waits for at least one laid-out row, so it never returns for an empty list. Screens
        // expected to be empty are checked through their empty-text view instead.
        Eventually.until("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Only works for positions whose view holder is currently bound. For any other position
        // the holder lookup has no row to return.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * What a gauge draws, in order: each range and value arc as start+sweep with its colour (the
     * grey scale and its ticks left out), then each text with its colour.
     */
    static String drawn(View gauge) {
        List<String> out = new ArrayList<>();
        // The Canvas subclass records draw calls instead of drawing. The bitmap only has to match
        // the view's laid-out size.
        gauge.draw(new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The colour is masked to its low 24 bits, so alpha is dropped and every entry
                // reads as six hex digits after a '#'.
                out.add(String.format(Locale.ROOT, "%s#%06x", text, paint.getColor() & 0xffffff));
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                // Arcs with a sweep of exactly 1 degree and arcs painted 0xffcccccc are skipped,
                // as the doc comment above says of the ticks and the grey scale. Locale.ROOT keeps
                // the decimal point a dot.
                if (sweep != 1F && paint.getColor() != 0xffcccccc) {
                    out.add(String.format(Locale.ROOT, "%.1f+%.1f#%06x", start, sweep, paint.getColor() & 0xffffff));
                }
            }
        });
        // An empty string means nothing but skipped arcs was drawn.
        return String.join(" ", out);
    }

    /** The chart on the graph page shown. */
    static LineChart chart(GraphActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // ViewPager2 keeps neighbouring pages created, but only the page shown is resumed.
            // While no page is resumed this returns null, which the waits rely on.
            if (fragment instanceof GraphFragment && fragment.isResumed()) {
                return (LineChart) fragment.getView();
            }
        }
        return null;
    }

    static String limits(LineChart chart) {
        StringBuilder limits = new StringBuilder();
        for (LimitLine line : chart.getAxisLeft().getLimitLines()) {
            limits.append(line.getLimit()).append(' ');
        }
        // Limits are space-separated in the order the left axis holds them. A chart with no limit
        // lines gives an empty string.
        return limits.toString().trim();
    }

    @Test
    public void savedCustomerDevicesShowTheirGauges() {
        DeviceActivity activity = start(DeviceActivity.class, fromSavedCustomer("Siam Hotel", R.id.deviceImageView));
        RecyclerView list = list(activity, R.id.device_recycler_view);
        // The Siam Hotel customer has two devices on the stub server.
        assertEquals(2, list.getAdapter().getItemCount());

        // Single phase, online, 320 of 1000 setting hours: green text, bands at 80% and 95%.
        View single = row(list, 0);
        assertEquals("Device ID: ESP8266-0A1B2C", text(single, R.id.deviceIdText));
        assertEquals("(Lobby)", text(single, R.id.remarkText));
        assertEquals("Total: 5200 hours", text(single, R.id.totalPeriodText));
        // Each range sweeps its share of the 270-degree scale starting at 135: 80% is 216, the
        // next 15% is 40.5 (ending at 391.5) and the last 5% is 13.5. The value arc is 320/1000 of
        // 270, which is 86.4.
        assertEquals("135.0+216.0#00b20b 351.0+40.5#e3e500 391.5+13.5#ce0000 135.0+86.4#00b20b 320#00b20b Hours#00b20b",
                drawn(single.findViewById(R.id.hoursGauge)));
        // The 6.4 A value sweeps 115.2 of 270 degrees, that is 6.4/15 of the scale.
        assertEquals("135.0+270.0#ce0000 135.0+115.2#ce0000 6.4#ce0000 A#ce0000",
                drawn(single.findViewById(R.id.ampereGauge)));
        assertTrue(single.findViewById(R.id.historyImage).isEnabled());

        // Three phase, offline: grey, one ring each for R, S and T, the text showing R.
        View three = row(list, 1);
        assertEquals(View.GONE, three.findViewById(R.id.remarkText).getVisibility());
        assertTrue(drawn(three.findViewById(R.id.hoursGauge)).endsWith("1050#9e9e9e Hours#9e9e9e"));
        // Three pairs of background and value arcs, one per phase. The arcs are drawn in 888888
        // and the text in 9e9e9e.
        assertEquals("135.0+270.0#888888 135.0+163.8#888888 135.0+270.0#888888 135.0+156.6#888888"
                + " 135.0+270.0#888888 135.0+169.2#888888 9#9e9e9e A#9e9e9e", drawn(three.findViewById(R.id.ampereGauge)));
        assertFalse(three.findViewById(R.id.historyImage).isEnabled());

        // A customer with no devices, so list() would never return. The wait is on the empty-state
        // text instead.
        DeviceActivity none = start(DeviceActivity.class,
                DeviceActivity.newIntent(activity, "CUSRIVERCAFE0002"));
        TextView empty = none.findViewById(R.id.empty_mailbox);
        Eventually.until("no devices", () -> empty.getText().toString().equals(none.getString(R.string.no_device)));
    }

    @Test
    public void graphShowsTheNewestDayAndSwitchesKeepingTheDate() {
        DeviceActivity devices = start(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), SIAM));
        row(list(devices, R.id.device_recycler_view), 0).findViewById(R.id.graphImage).performClick();
        GraphActivity activity = start(GraphActivity.class, shadowOf(devices).getNextStartedActivity());
        TextView date = activity.findViewById(R.id.dateDataText);
        Eventually.until("the newest day", () -> chart(activity) != null);
        assertEquals("ESP8266-0A1B2C", text(activity.getWindow().getDecorView(), R.id.wifiIdText));
        assertEquals("2024-05-06", date.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previous_day).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.next_day).getVisibility());
        LineChart chart = chart(activity);
        assertEquals("Current", chart.getData().getDataSetByIndex(0).getLabel());
        // The newest day of the single-phase current graph has four entries, with limit lines at
        // 8.5 and 2.0.
        assertEquals(4, chart.getData().getEntryCount());
        assertEquals("8.5 2.0", limits(chart));

        activity.findViewById(R.id.previous_day).performClick();
        // The chart's description holds its day, so this wait ends only when the previous day's
        // chart has loaded.
        Eventually.until("the day before", () -> chart(activity).getDescription().getText().equals("2024-05-05"));
        assertEquals("2024-05-05", date.getText().toString());
        activity.findViewById(R.id.voltage).performClick();
        // Switching the graph type replaces the chart view, so an identity check shows when the
        // voltage chart has arrived. The date label must stay on the day chosen before.
        Eventually.until("the voltage chart", () -> chart(activity) != chart);
        LineChart volt = chart(activity);
        assertEquals("2024-05-05", volt.getDescription().getText());
        assertEquals("Voltage", volt.getData().getDataSetByIndex(0).getLabel());
        assertEquals("240.0 210.0", limits(volt));

        activity.findViewById(R.id.power).performClick();
        Eventually.until("the power chart", () -> chart(activity) != volt);
        assertEquals("2024-05-05", chart(activity).getDescription().getText());
        // The power graph has no limit lines, while current and voltage each have two.
        assertEquals("", limits(chart(activity)));
    }

    @Test
    public void historyListsServicesOrSaysThereAreNone() {
        DeviceActivity devices = start(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), SIAM));
        row(list(devices, R.id.device_recycler_view), 0).findViewById(R.id.historyImage).performClick();
        HistoryActivity activity = start(HistoryActivity.class, shadowOf(devices).getNextStartedActivity());
        RecyclerView list = list(activity, R.id.history_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("2024-05-06 10:30", text(first, R.id.timeText));
        assertEquals("320 hours", text(first, R.id.hoursText));
        assertEquals("Cleaning", text(first, R.id.serviceText));
        assertEquals("Cleaned the filters\nChecked the drain pipe", text(first, R.id.jobText));
        // The third history entry hides its service and job views instead of showing them empty.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.serviceText).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.jobText).getVisibility());

        HistoryActivity none = start(HistoryActivity.class, HistoryActivity.newIntent(activity, SIAM, "ESP8266-3D4E5F"));
        TextView empty = none.findViewById(R.id.empty_history);
        Eventually.until("no history", () -> empty.getText().toString().equals(none.getString(R.string.no_history)));
    }

    @Test
    public void addressesSwitchTheDefault() {
        AddressActivity activity = start(AddressActivity.class, fromSavedCustomer("Siam Hotel", R.id.addressImageView));
        RecyclerView list = list(activity, R.id.address_list_recycler_view);
        assertEquals("Address 01", text(row(list, 0), R.id.addressIdTextView));
        assertEquals("Address 02", text(row(list, 1), R.id.addressIdTextView));
        assertEquals("5 Beach Road", text(row(list, 1), R.id.addressTextView));
        Switch first = row(list, 0).findViewById(R.id.addressSwitch);
        Switch second = row(list, 1).findViewById(R.id.addressSwitch);
        // The default address's switch is checked and disabled, so only another address's switch
        // can be tapped to move the default.
        assertTrue(first.isChecked() && !first.isEnabled());
        assertTrue(!second.isChecked() && second.isEnabled());

        second.performClick();
        Eventually.until("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.update_default), ShadowToast.getTextOfLatestToast());
        // The old default's switch turns off once the update returns; it is then enabled again and
        // the new default is checked and locked.
        Eventually.until("the new default", () -> !row(list, 0).<Switch>findViewById(R.id.addressSwitch).isChecked());
        assertTrue(row(list, 0).findViewById(R.id.addressSwitch).isEnabled());
        Switch now = row(list, 1).findViewById(R.id.addressSwitch);
        assertTrue(now.isChecked() && !now.isEnabled());

        // Opened again, the list comes from the server with the new default.
        AddressActivity again = start(AddressActivity.class, AddressActivity.newIntent(activity, SIAM));
        // A fresh activity loads its list again, so a checked second row shows the new default was
        // stored on the server rather than only in the old view.
        assertTrue(row(list(again, R.id.address_list_recycler_view), 1).<Switch>findViewById(R.id.addressSwitch).isChecked());
    }

    /** The live threads of java.util.Timer, which names them "Timer-N". */
    static Set<Thread> timers() {
        // getAllStackTraces covers every live thread. The keys are copied into a HashSet so they
        // can be filtered by name.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }

    /** Covers the screen's fragment with another and pops that again, as a back-stack return does. */
    private static void backStackReturn(AppCompatActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Replacing the container's fragment and adding that to the back stack destroys the
        // original fragment's view.
        manager.beginTransaction().replace(R.id.fragment_container, new Fragment()).addToBackStack(null).commit();
        // Runs the commit now, so the pop below has a back-stack entry to pop.
        manager.executePendingTransactions();
        // Brings the original fragment back, so its view, and whatever it loads in the view's
        // lifecycle, is created again.
        manager.popBackStackImmediate();
    }

    @Test
    public void refreshedRowsKeepOnlyTheirOwnBands() {
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class,
                DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), SIAM)).setup();
        RecyclerView list = list(controller.get(), R.id.device_recycler_view);
        String gauges = drawn(row(list, 0).findViewById(R.id.hoursGauge)) + drawn(row(list, 1).findViewById(R.id.hoursGauge));
        int[] refreshes = {0};
        // onChanged fires on a whole-data-set refresh, so the counter shows when the list has been
        // refreshed.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // Pausing and resuming the same activity triggers the refresh without recreating it.
        controller.pause().resume();
        // Waiting for the layout as well as the change makes sure the rows have been rebound
        // before they are drawn again.
        Eventually.until("the refreshed rows", () -> refreshes[0] > 0 && !list.isLayoutRequested());
        // Identical drawings show that rebinding a row does not add bands to those it already had.
        assertEquals(gauges, drawn(row(list, 0).findViewById(R.id.hoursGauge)) + drawn(row(list, 1).findViewById(R.id.hoursGauge)));
    }

    @Test
    public void devicesAndHistoryComeBackFromTheBackStackWithOneTimerEach() {
        // Timer threads that already exist before this test, from earlier tests or the runner, are
        // not counted.
        Set<Thread> before = timers();
        ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class,
                DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), SIAM)).setup();
        list(devices.get(), R.id.device_recycler_view);
        backStackReturn(devices.get());
        // After a back-stack return the list loads again, with the same two devices as before.
        assertEquals(2, list(devices.get(), R.id.device_recycler_view).getAdapter().getItemCount());

        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class,
                HistoryActivity.newIntent(devices.get(), SIAM, "ESP8266-0A1B2C")).setup();
        list(history.get(), R.id.history_recycler_view);
        backStackReturn(history.get());
        assertEquals(3, list(history.get(), R.id.history_recycler_view).getAdapter().getItemCount());

        // Paused, neither screen leaves a timer running.
        devices.pause();
        history.pause();
        // Passes once every live Timer thread was already there at the start, so neither paused
        // screen has left a timer running.
        Eventually.until("the timers stopped", () -> before.containsAll(timers()));
    }
}
