/*
 * Tests the rules underneath the device rows and graphs, partly in isolation: a MultiGauge set up
 * by hand, a GraphFragment fed one day of JSON rows, and a three-phase GraphActivity paged between
 * days. It reuses DevicesTest's helpers to turn gauge drawing, chart limit lines and list rows
 * into strings to compare. Expected arc strings read as start+sweep on a 270-degree scale that
 * starts at 135 degrees. The graph test asserts that the date shown survives switching the graph
 * type, pausing and resuming, and recreating the activity.
 */
package com.galtatia.acservice;

import static com.galtatia.acservice.DevicesTest.chart;
import static com.galtatia.acservice.DevicesTest.drawn;
import static com.galtatia.acservice.DevicesTest.limits;
import static com.galtatia.acservice.DevicesTest.list;
import static com.galtatia.acservice.DevicesTest.row;
import static com.galtatia.acservice.DevicesTest.text;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The rules under the device list and the graph: the gauges' ranges, value arcs and offline grey, the hour text
 * colour, GraphFragment's y-axis bounds, and moving between a graph's dates.
 */
@RunWith(RobolectricTestRunner.class)
public class GaugeGraphRulesTest {

    /**
     * Each test gets the same started, reset stub server and stored login as DevicesTest.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        StoredLogin.logIn("somchai", "Cool1234", "TCHSOMCHAI000001");
    }

    @Test
    public void gaugeArcsStayOnTheScaleAndGoGreyOffline() {
        MultiGauge gauge = new MultiGauge(RuntimeEnvironment.getApplication());
        // The gauge is never attached to a window, so it is laid out by hand to give drawn() a
        // non-zero bitmap size.
        gauge.layout(0, 0, 200, 200);
        Range range = new Range();
        range.setColor(Color.BLUE);
        range.setFrom(50);
        range.setTo(150);
        gauge.addRange(range);
        gauge.setUseRangeBGColor(true);
        gauge.getTextPaint().setColor(Color.RED);
        gauge.setValue(150);
        gauge.setValueText(6.6);
        // A range and a value past the max end at the scale's end; the text is rounded.
        assertEquals("270.0+135.0#0000ff 135.0+270.0#ff0000 7#ff0000 #000000", drawn(gauge));

        gauge.setDisplayValuePoint(true);
        gauge.setValue(-5);
        gauge.setUseRangeBGColor(false);
        gauge.setEnableSecondGauge(true);
        gauge.setSecondMaxValue(0);
        // With the value point shown, the text keeps its decimal, 6.6. The value -5 draws as a
        // zero sweep, and a second gauge whose maximum is 0 draws as a zero sweep too. With range
        // colours off, the range is not drawn.
        assertEquals("135.0+0.0#ff0000 135.0+0.0#ff0000 6.6#ff0000 #000000", drawn(gauge));

        gauge.setUseRangeBGColor(true);
        gauge.setCheckOnline(false);
        // Offline, the range and both value arcs turn 888888 while the text keeps its own red.
        assertEquals("270.0+135.0#888888 135.0+0.0#888888 135.0+0.0#888888 6.6#ff0000 #000000", drawn(gauge));
    }

    @Test
    public void pastItsSettingAnOnlineDeviceIsRedAndEmptyGaugesHaveNoBands() {
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class,
                DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), "CUSLAOPLAZA00003")).setup().get();
        View device = row(list(activity, R.id.device_recycler_view), 0);
        // 3000 s run against a setting of 0: 0 whole hours on a 0 to 0 scale.
        assertEquals("135.0+0.0#ce0000 0#ce0000 Hour#ce0000", drawn(device.findViewById(R.id.hoursGauge)));
        // An ampere gauge with no range bands draws only its value arc and text, both in red.
        assertEquals("135.0+0.0#ce0000 0.0#ce0000 A#ce0000", drawn(device.findViewById(R.id.ampereGauge)));
        assertEquals("Total: 0 hours", text(device, R.id.totalPeriodText));
    }

    /** The left axis bounds GraphFragment sets for one day of rows. */
    private static String bounds(String graph, int phase, String rows) {
        // The date and rows go straight into the fragment's argument object, so no server call is
        // involved in these bounds.
        GraphJson day = new GraphJson();
        day.setDate("2024-05-06");
        day.setJsonData(rows);
        // Phase 0 takes the single-phase factory. Any other phase takes newInstance3, with all its
        // numeric arguments set to zero.
        GraphFragment fragment = phase == 0 ? GraphFragment.newInstance(day, 0, 0, 0, 0, 0, graph)
                : GraphFragment.newInstance3(day, phase, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, graph);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view right away, so the chart can be read on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        YAxis axis = ((LineChart) fragment.getView()).getAxisLeft();
        return axis.getAxisMinimum() + ".." + axis.getAxisMaximum();
    }

    @Test
    public void yAxisDoublesTheMaximumWithinEachGraphsBounds() {
        // 3.4 doubled is 6.8 and the bound rounds up to 7.0. 0.2 doubled is 0.4, which gives the
        // floor of 1.0, as does an empty day.
        assertEquals("0.0..7.0", bounds("current", 0, "[{time:'08:00',amps:1.2},{time:'09:00',amps:3.4}]"));
        assertEquals("0.0..1.0", bounds("current", 0, "[{time:'08:00',amps:0.2}]"));
        // 9 doubled would be 18, but the current graph's bound stops at 15.0.
        assertEquals("0.0..15.0", bounds("current", 0, "[{time:'08:00',amps:9}]"));
        assertEquals("0.0..1.0", bounds("current", 0, "[]"));
        assertEquals("0.0..7.0", bounds("current", 3, "[{time:'08:00',amps_r:2,amps_s:3.4,amps_t:1}]"));
        assertEquals("0.0..200.0", bounds("voltage", 0, "[{time:'08:00',volt:100}]"));
        // Three-phase voltage has a lower bound of 150 instead of 0. Its highest phase, 125,
        // doubles to the upper bound of 250.
        assertEquals("150.0..250.0", bounds("voltage", 3, "[{time:'08:00',volt_r:120,volt_s:110,volt_t:125}]"));
        assertEquals("0.0..1.0", bounds("voltage", 0, "[{time:'08:00',volt:0.4}]"));
        assertEquals("0.0..1300.0", bounds("power", 0, "[{time:'08:00',power:400},{time:'09:00',power:650}]"));
        // Here the highest phase, 1200, doubled would be 2400, but the bound is 2200.
        assertEquals("0.0..2200.0", bounds("power", 3, "[{time:'08:00',power_r:900,power_s:1200,power_t:1000}]"));
    }

    @Test
    public void threePhaseGraphMovesBetweenItsFirstAndLastDays() {
        ActivityController<GraphActivity> controller = Robolectric.buildActivity(GraphActivity.class,
                GraphActivity.newIntent(RuntimeEnvironment.getApplication(), "ESP8266-3D4E5F", DevicesTest.SIAM, 3)).setup();
        GraphActivity activity = controller.get();
        Eventually.until("the newest day", () -> chart(activity) != null);
        // The format is the date label, then V or - for first, previous, next and last, then the
        // chart's day. On the newest day, only first and previous are visible.
        assertEquals("2024-05-06 V V - - 2024-05-06", shown(activity));
        assertEquals("Current R", label(activity));
        // Three-phase current has one upper and one lower limit line per phase.
        assertEquals("10.0 10.0 10.0 3.0 3.0 3.0", limits(chart(activity)));

        activity.findViewById(R.id.first_day).performClick();
        Eventually.until("the first day", () -> shown(activity).equals("2024-05-04 - - V V 2024-05-04"));
        activity.findViewById(R.id.voltage).performClick();
        Eventually.until("the voltage chart", () -> label(activity).equals("Voltage R"));
        assertEquals("2024-05-04", chart(activity).getDescription().getText());
        assertEquals("240.0 240.0 240.0 210.0 210.0 210.0", limits(chart(activity)));
        // Switching, refreshing and recreating all stay on the day shown.
        activity.findViewById(R.id.next_day).performClick();
        Eventually.until("the middle day", () -> shown(activity).equals("2024-05-05 V V V V 2024-05-05"));
        activity.findViewById(R.id.power).performClick();
        Eventually.until("the power chart", () -> label(activity).equals("Power R"));
        assertEquals("2024-05-05 V V V V 2024-05-05", shown(activity));
        LineChart before = chart(activity);
        // Pausing and resuming reloads the chart. The identity wait below tells when the new chart
        // view has replaced the old one.
        controller.pause().resume();
        Eventually.until("the refresh", () -> chart(activity) != before);
        assertEquals("2024-05-05 V V V V 2024-05-05", shown(activity));
        GraphActivity recreated = controller.recreate().get();
        Eventually.until("the recreated graph", () -> chart(recreated) != null);
        assertEquals("2024-05-05 V V V V 2024-05-05", shown(recreated));

        recreated.findViewById(R.id.last_day).performClick();
        Eventually.until("the last day", () -> shown(recreated).equals("2024-05-06 V V - - 2024-05-06"));
        // Moving to the last day keeps the graph type chosen before the activity was recreated.
        assertEquals("Power R", label(recreated));
    }

    private static String label(GraphActivity activity) {
        // Returns an empty string while no page is resumed, so waits can compare labels before the
        // chart exists.
        return chart(activity) == null ? "" : chart(activity).getData().getDataSetByIndex(0).getLabel();
    }

    /** The date label, which of first, previous, next and last are visible, and the chart's day. */
    private static String shown(GraphActivity activity) {
        StringBuilder shown = new StringBuilder(((TextView) activity.findViewById(R.id.dateDataText)).getText());
        for (int id : new int[]{R.id.first_day, R.id.previous_day, R.id.next_day, R.id.last_day}) {
            shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? " V" : " -");
        }
        ViewPager2 pager = activity.findViewById(R.id.graph_view_pager);
        // The chart's day is shown as null while the pager is mid-scroll, so a wait only matches
        // once the page has settled.
        return shown + " " + (chart(activity) == null || pager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE
                ? null : chart(activity).getDescription().getText());
    }
}
