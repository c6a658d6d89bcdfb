/*
 * Plots one day of electrical readings as a line chart, either as one series or as three phase
 * series labelled R, S and T. A factory method packs the day's record, the phase mode, the graph
 * kind and the tolerance limits into the fragment arguments. onCreate reads them back and parses
 * the day's JSON rows into time labels, value lists and Y-axis bounds held in fields. onCreateView
 * then builds the chart from those fields, so parsing has to run first, and adds dashed upper and
 * lower limit lines for current and voltage graphs. One time list is shared by the X-axis
 * formatter and the marker, so index i of every series lines up with the i-th time label.
 */
package com.galtatia.acservice;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Chart fragment in which mPhase 0 selects the single-series path everywhere and any other value
 * selects the three-series path.
 */
public class GraphFragment extends Fragment {

    private final String TAG = "graphFragment";
    private static final String ARG_DATA = "dataGraph";
    private static final String ARG_PHASE = "phaseData";
    private static final String ARG_GRAPH = "graph";
    /**
     * Single-phase tolerance keys, written only by newInstance. The per-phase keys below are
     * written only by newInstance3, and onCreate reads the set that matches the phase.
     */
    private static final String ARG_TOP_AMPS = "topAmpsTolerance";
    private static final String ARG_BOT_AMPS = "botAmpsTolerance";
    private static final String ARG_TOP_VOLT = "topVoltTolerance";
    private static final String ARG_BOT_VOLT = "botVoltTolerance";
    private static final String ARG_TOP_AMPS_R = "topAmpsRTolerance";
    private static final String ARG_TOP_AMPS_S = "topAmpsSTolerance";
    private static final String ARG_TOP_AMPS_T = "topAmpsTTolerance";
    private static final String ARG_BOT_AMPS_R = "botAmpsRTolerance";
    private static final String ARG_BOT_AMPS_S = "botAmpsSTolerance";
    private static final String ARG_BOT_AMPS_T = "botAmpsTTolerance";
    private static final String ARG_TOP_VOLT_R = "topVoltRTolerance";
    private static final String ARG_TOP_VOLT_S = "topVoltSTolerance";
    private static final String ARG_TOP_VOLT_T = "topVoltTTolerance";
    private static final String ARG_BOT_VOLT_R = "botVoltRTolerance";
    private static final String ARG_BOT_VOLT_S = "botVoltSTolerance";
    private static final String ARG_BOT_VOLT_T = "botVoltTTolerance";

    /**
     * Day record: getDate supplies the chart description text and getJsonData the JSON array of
     * rows that onCreate parses.
     */
    private GraphJson mData;
    /**
     * 0 means one series drawn from mValue; any other value means three series drawn from mValueR,
     * mValueS and mValueT.
     */
    private int mPhase;
    /**
     * Compared against "current", "voltage" and "power". It picks the JSON fields read per row,
     * the Y-axis range, the dataset labels, and whether limit lines are drawn.
     */
    private String mGraph;
    /**
     * One time label per JSON row, at the same index as that row's values, so an x position maps
     * straight to its label.
     */
    private List<String> mTimeList;
    /**
     * Filled by parseItems only when mPhase is 0; the parse-error path in onCreate sets it to an
     * empty list.
     */
    private List<Float> mValue;
    /**
     * Three-phase values. parseItems appends one value to each of the three lists per row, so
     * their sizes match.
     */
    private List<Float> mValueR;
    private List<Float> mValueS;
    private List<Float> mValueT;
    /**
     * Single-phase limits, read only when mPhase is 0; in three-phase mode they stay at 0.
     */
    private float mTopAmpsTolerance;
    private float mBotAmpsTolerance;
    private float mTopVoltTolerance;
    private float mBotVoltTolerance;
    /**
     * Per-phase limits, read only when mPhase is not 0; in single-phase mode they stay at 0.
     */
    private float mTopAmpsRTolerance;
    private float mTopAmpsSTolerance;
    private float mTopAmpsTTolerance;
    private float mBotAmpsRTolerance;
    private float mBotAmpsSTolerance;
    private float mBotAmpsTTolerance;
    private float mTopVoltRTolerance;
    private float mTopVoltSTolerance;
    private float mTopVoltTTolerance;
    private float mBotVoltRTolerance;
    private float mBotVoltSTolerance;
    private float mBotVoltTTolerance;
    /**
     * Y-axis bounds that parseItems derives from maksValue and onCreateView applies to the left
     * axis.
     */
    private float maksYAxis;
    private float minYAxis;
    /**
     * Largest value seen across every series parsed for the day; it keeps its default of 0 when
     * the day has no rows.
     */
    private float maksValue;
    /**
     * Assigned in onCreateView before setData or setData3 runs, since both read and write the
     * chart's data.
     */
    private LineChart chart;

    public GraphFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a single-phase fragment. The phase passed here should be 0: a non-zero phase makes
     * onCreate look for the per-phase keys, which are absent, so every limit would default to 0.
     */
    public static GraphFragment newInstance(GraphJson graphJson, int phase, float topAmpsTolerance, float botAmpsTolerance, float topVoltTolerance, float botVoltTolerance, String graph) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        // Parceler wraps GraphJson so it can travel in the Bundle; onCreate unwraps it under the
        // same key.
        args.putParcelable(ARG_DATA, Parcels.wrap(graphJson));
        args.putInt(ARG_PHASE, phase);
        args.putFloat(ARG_TOP_AMPS, topAmpsTolerance);
        args.putFloat(ARG_BOT_AMPS, botAmpsTolerance);
        args.putFloat(ARG_TOP_VOLT, topVoltTolerance);
        args.putFloat(ARG_BOT_VOLT, botVoltTolerance);
        args.putString(ARG_GRAPH, graph);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Three-phase counterpart of newInstance, carrying upper and lower limits for current and
     * voltage for each of R, S and T. onCreate reads these keys only for a non-zero phase.
     */
    public static GraphFragment newInstance3(GraphJson graphJson, int phase, float topAmpsRTolerance, float topAmpsSTolerance, float topAmpsTTolerance, float botAmpsRTolerance, float botAmpsSTolerance, float botAmpsTTolerance, float topVoltRTolerance, float topVoltSTolerance, float topVoltTTolerance, float botVoltRTolerance, float botVoltSTolerance, float botVoltTTolerance, String graph) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA, Parcels.wrap(graphJson));
        args.putInt(ARG_PHASE, phase);
        args.putFloat(ARG_TOP_AMPS_R, topAmpsRTolerance);
        args.putFloat(ARG_TOP_AMPS_S, topAmpsSTolerance);
        args.putFloat(ARG_TOP_AMPS_T, topAmpsTTolerance);
        args.putFloat(ARG_BOT_AMPS_R, botAmpsRTolerance);
        args.putFloat(ARG_BOT_AMPS_S, botAmpsSTolerance);
        args.putFloat(ARG_BOT_AMPS_T, botAmpsTTolerance);
        args.putFloat(ARG_TOP_VOLT_R, topVoltRTolerance);
        args.putFloat(ARG_TOP_VOLT_S, topVoltSTolerance);
        args.putFloat(ARG_TOP_VOLT_T, topVoltTTolerance);
        args.putFloat(ARG_BOT_VOLT_R, botVoltRTolerance);
        args.putFloat(ARG_BOT_VOLT_S, botVoltSTolerance);
        args.putFloat(ARG_BOT_VOLT_T, botVoltTTolerance);
        args.putString(ARG_GRAPH, graph);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the arguments and parses the day before any view exists, so the lists and axis
     * bounds are ready when onCreateView builds the chart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() has to be non-null here, which holds when the fragment is created through
        // newInstance or newInstance3.
        mData = Parcels.unwrap(getArguments().getParcelable(ARG_DATA));
        mPhase = getArguments().getInt(ARG_PHASE, 0);
        mGraph = getArguments().getString(ARG_GRAPH);
        // Only the tolerance set that matches the phase is read; any missing key falls back to 0.
        if (mPhase == 0) {
            mTopAmpsTolerance = getArguments().getFloat(ARG_TOP_AMPS, 0);
            mBotAmpsTolerance = getArguments().getFloat(ARG_BOT_AMPS, 0);
            mTopVoltTolerance = getArguments().getFloat(ARG_TOP_VOLT, 0);
            mBotVoltTolerance = getArguments().getFloat(ARG_BOT_VOLT, 0);
        } else {
            mTopAmpsRTolerance = getArguments().getFloat(ARG_TOP_AMPS_R, 0);
            mTopAmpsSTolerance = getArguments().getFloat(ARG_TOP_AMPS_S, 0);
            mTopAmpsTTolerance = getArguments().getFloat(ARG_TOP_AMPS_T, 0);
            mBotAmpsRTolerance = getArguments().getFloat(ARG_BOT_AMPS_R, 0);
            mBotAmpsSTolerance = getArguments().getFloat(ARG_BOT_AMPS_S, 0);
            mBotAmpsTTolerance = getArguments().getFloat(ARG_BOT_AMPS_T, 0);
            mTopVoltRTolerance = getArguments().getFloat(ARG_TOP_VOLT_R, 0);
            mTopVoltSTolerance = getArguments().getFloat(ARG_TOP_VOLT_S, 0);
            mTopVoltTTolerance = getArguments().getFloat(ARG_TOP_VOLT_T, 0);
            mBotVoltRTolerance = getArguments().getFloat(ARG_BOT_VOLT_R, 0);
            mBotVoltSTolerance = getArguments().getFloat(ARG_BOT_VOLT_S, 0);
            mBotVoltTTolerance = getArguments().getFloat(ARG_BOT_VOLT_T, 0);
        }
        Log.i(TAG, mData.getDate());
        Log.i(TAG, mData.getJsonData());
        try {
            // The stored JSON must be a top-level array of row objects. Anything else throws
            // JSONException here and takes the empty-day fallback below.
            JSONArray jsonArray = new JSONArray(mData.getJsonData());

            parseItems(jsonArray);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSONArray", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSONObject", e);
            // A malformed day or a row without one of its fields is drawn as an empty day, not
            // from lists left null or of unequal lengths.
            mTimeList = new ArrayList<>();
            mValue = new ArrayList<>();
            mValueR = new ArrayList<>();
            mValueS = new ArrayList<>();
            mValueT = new ArrayList<>();
            // minYAxis is left alone. parseItems sets the bounds only after its loop, which a
            // throw never reaches, so minYAxis keeps its default of 0 and the empty axis spans 0
            // to 1.
            maksYAxis = 1f;
        }
    }

    /**
     * Builds the chart from the fields that onCreate parsed. The axes and their bounds are
     * configured first, then the data is loaded, then the legend and limit lines are added.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is set on the host activity's window, so it covers the whole screen and not
        // only this fragment's view.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        chart = rootView.findViewById(R.id.chart);
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setText(mData.getDate());
        // The date is stored as the description text, but the description is disabled, so it is
        // not drawn.
        chart.getDescription().setEnabled(false);
        chart.getDescription().setTextSize(16);
        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);
        // The marker receives the same time list object as the X-axis formatter, so both see the
        // same rows.
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view, mTimeList);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        XAxis xAxis = chart.getXAxis();
        // Dashed grid lines: 10 units drawn, 10 units gap, no phase offset.
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        // X values are row indices, and this formatter turns each one back into the time string
        // for that row.
        xAxis.setValueFormatter(new ChartAXisValueFormatter(mTimeList));
        // Keeps axis labels at least 10 x units apart, so at most one label for every ten rows.
        xAxis.setGranularity(10f);
        xAxis.setAvoidFirstLastClipping(true);
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis is used; it carries the bounds and every limit line.
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Example bounds from parseItems: a current peak of 3.4 gives 0 to 7, and a voltage peak
        // of 220 gives the 150 to 250 window.
        leftAxis.setAxisMaximum(maksYAxis);
        leftAxis.setAxisMinimum(minYAxis);
        // The phase decides between one dataset and three; in either case the datasets index their
        // points by row.
        if (mPhase == 0) {
            setData(mValue);
        } else {
            setData3(mValueR, mValueS, mValueT);
        }
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(16f);
        // Power graphs get no limit lines. Inside this branch mGraph is current or voltage, so
        // each if/else-if pair below assigns its LimitLine.
        if (mGraph.equals("current") || mGraph.equals("voltage")) {
            if (mPhase == 0) {
                LimitLine ll1 = null;
                if (mGraph.equals("current")) {
                    // Upper line at the configured top tolerance, in the same units as the plotted
                    // values.
                    ll1 = new LimitLine(mTopAmpsTolerance, getResources().getString(R.string.upper_limit));
                } else if (mGraph.equals("voltage")) {
                    ll1 = new LimitLine(mTopVoltTolerance, getResources().getString(R.string.upper_limit));
                }
                ll1.setLineWidth(1f);
                ll1.enableDashedLine(10f, 10f, 0f);
                ll1.setLineColor(Color.RED);
                // Upper labels sit at the top right of their line and lower labels at the bottom
                // right, so a pair of lines does not stack its text.
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                ll1.setTextSize(10f);

                LimitLine ll2 = null;
                if (mGraph.equals("current")) {
                    ll2 = new LimitLine(mBotAmpsTolerance, getResources().getString(R.string.lower_limit));
                } else if (mGraph.equals("voltage")) {
                    ll2 = new LimitLine(mBotVoltTolerance, getResources().getString(R.string.lower_limit));
                }
                ll2.setLineWidth(1f);
                ll2.enableDashedLine(10f, 10f, 0f);
                ll2.setLineColor(Color.RED);
                ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll2.setTextSize(10f);

                //ValueLines
                leftAxis.setDrawLimitLinesBehindData(true);
                leftAxis.addLimitLine(ll1);
                leftAxis.addLimitLine(ll2);
            } else {
                // Six lines: an upper and a lower one per phase. R is red, while S and T reuse the
                // purple and green of their series' circle colours in setData3.
                LimitLine ll1_r = null;
                if (mGraph.equals("current")) {
                    ll1_r = new LimitLine(mTopAmpsRTolerance, getResources().getString(R.string.upper_limit_r));
                } else if (mGraph.equals("voltage")) {
                    ll1_r = new LimitLine(mTopVoltRTolerance, getResources().getString(R.string.upper_limit_r));
                }
                ll1_r.setLineWidth(1f);
                ll1_r.enableDashedLine(10f, 10f, 0f);
                ll1_r.setLineColor(Color.RED);
                ll1_r.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                // The three upper labels share the top-right corner, so R is offset by 200, S by
                // 100 and T keeps the default, which spreads the text apart.
                ll1_r.setXOffset(200);
                ll1_r.setTextSize(10f);

                LimitLine ll1_s = null;
                if (mGraph.equals("current")) {
                    ll1_s = new LimitLine(mTopAmpsSTolerance, getResources().getString(R.string.upper_limit_s));
                } else if (mGraph.equals("voltage")) {
                    ll1_s = new LimitLine(mTopVoltSTolerance, getResources().getString(R.string.upper_limit_s));
                }
                ll1_s.setLineWidth(1f);
                ll1_s.enableDashedLine(10f, 10f, 0f);
                ll1_s.setLineColor(getResources().getColor(R.color.purple_201));
                ll1_s.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                // Middle offset of the three, between R at 200 and T at the default.
                ll1_s.setXOffset(100);
                ll1_s.setTextSize(10f);

                LimitLine ll1_t = null;
                if (mGraph.equals("current")) {
                    ll1_t = new LimitLine(mTopAmpsTTolerance, getResources().getString(R.string.upper_limit_t));
                } else if (mGraph.equals("voltage")) {
                    ll1_t = new LimitLine(mTopVoltTTolerance, getResources().getString(R.string.upper_limit_t));
                }
                ll1_t.setLineWidth(1f);
                ll1_t.enableDashedLine(10f, 10f, 0f);
                ll1_t.setLineColor(getResources().getColor(R.color.green_301));
                ll1_t.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                // No X offset, so T's label keeps the default spot among the three.
                ll1_t.setTextSize(10f);

                LimitLine ll2_r = null;
                if (mGraph.equals("current")) {
                    ll2_r = new LimitLine(mBotAmpsRTolerance, getResources().getString(R.string.lower_limit_r));
                } else if (mGraph.equals("voltage")) {
                    ll2_r = new LimitLine(mBotVoltRTolerance, getResources().getString(R.string.lower_limit_r));
                }
                ll2_r.setLineWidth(1f);
                ll2_r.enableDashedLine(10f, 10f, 0f);
                ll2_r.setLineColor(Color.RED);
                ll2_r.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                // Lower labels use the same offsets as the upper ones: 200 for R, 100 for S, the
                // default for T.
                ll2_r.setXOffset(200);
                ll2_r.setTextSize(10f);

                LimitLine ll2_s = null;
                if (mGraph.equals("current")) {
                    ll2_s = new LimitLine(mBotAmpsSTolerance, getResources().getString(R.string.lower_limit_s));
                } else if (mGraph.equals("voltage")) {
                    ll2_s = new LimitLine(mBotVoltSTolerance, getResources().getString(R.string.lower_limit_s));
                }
                ll2_s.setLineWidth(1f);
                ll2_s.enableDashedLine(10f, 10f, 0f);
                ll2_s.setLineColor(getResources().getColor(R.color.purple_201));
                ll2_s.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll2_s.setXOffset(100);
                ll2_s.setTextSize(10f);

                LimitLine ll2_t = null;
                if (mGraph.equals("current")) {
                    ll2_t = new LimitLine(mBotAmpsTTolerance, getResources().getString(R.string.lower_limit_t));
                } else if (mGraph.equals("voltage")) {
                    ll2_t = new LimitLine(mBotVoltTTolerance, getResources().getString(R.string.lower_limit_t));
                }
                ll2_t.setLineWidth(1f);
                ll2_t.enableDashedLine(10f, 10f, 0f);
                ll2_t.setLineColor(getResources().getColor(R.color.green_301));
                ll2_t.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll2_t.setTextSize(10f);

                //ValueLines
                leftAxis.setDrawLimitLinesBehindData(true);
                // All six lines go on the left axis, which was set just above to draw limit lines
                // behind the series.
                leftAxis.addLimitLine(ll1_r);
                leftAxis.addLimitLine(ll1_s);
                leftAxis.addLimitLine(ll1_t);

                leftAxis.addLimitLine(ll2_r);
                leftAxis.addLimitLine(ll2_s);
                leftAxis.addLimitLine(ll2_t);
            }
        }
        return rootView;
    }

    /**
     * Walks the rows once. For each row it appends the time label and the value or values that
     * mGraph selects, and it tracks the largest value seen. It then turns that maximum into the
     * Y-axis bounds. A row that lacks "time" or a needed field throws JSONException, which
     * onCreate catches.
     */
    private void parseItems(JSONArray jArray) throws IOException, JSONException {
        // Fresh lists on each call, so a repeated parse does not add to earlier rows.
        mTimeList = new ArrayList<String>();
        if (mPhase == 0) {
            mValue = new ArrayList<>();
        } else {
            mValueR = new ArrayList<>();
            mValueS = new ArrayList<>();
            mValueT = new ArrayList<>();
        }
        for (int i = 0; i < jArray.length(); i++) {
            // Throws JSONException if an element of the array is not an object.
            JSONObject object = jArray.getJSONObject(i);

            //Get Time
            mTimeList.add(object.getString("time"));
            //Get Amps, Volt, or Power
            if (mPhase == 0) {
                // The first row seeds maksValue rather than comparing it with the default 0, so a
                // day of only negative readings still ends with its true maximum.
                if (mGraph.equals("current")) {
                    // BigDecimal.valueOf goes through the double's canonical string form before
                    // narrowing to float; the field is read again below to update the maximum.
                    mValue.add(BigDecimal.valueOf(object.getDouble("amps")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("amps")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("amps")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("amps")).floatValue();
                        }
                    }
                } else if (mGraph.equals("voltage")) {
                    mValue.add(BigDecimal.valueOf(object.getDouble("volt")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("volt")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("volt")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("volt")).floatValue();
                        }
                    }
                } else if (mGraph.equals("power")) {
                    mValue.add(BigDecimal.valueOf(object.getDouble("power")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("power")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("power")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("power")).floatValue();
                        }
                    }
                }
            } else {
                // R seeds the maximum on the first row, and S and T only compare against it, so
                // maksValue ends as the peak over all three phases. Example: one row with amps_r
                // 2.0, amps_s 3.1 and amps_t 2.5 leaves 3.1.
                if (mGraph.equals("current")) {
                    mValueR.add(BigDecimal.valueOf(object.getDouble("amps_r")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("amps_r")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("amps_r")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("amps_r")).floatValue();
                        }
                    }
                    // No i == 0 seeding here: R has already set maksValue for this row.
                    mValueS.add(BigDecimal.valueOf(object.getDouble("amps_s")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("amps_s")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("amps_s")).floatValue();
                    }
                    mValueT.add(BigDecimal.valueOf(object.getDouble("amps_t")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("amps_t")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("amps_t")).floatValue();
                    }
                } else if (mGraph.equals("voltage")) {
                    mValueR.add(BigDecimal.valueOf(object.getDouble("volt_r")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("volt_r")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("volt_r")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("volt_r")).floatValue();
                        }
                    }
                    mValueS.add(BigDecimal.valueOf(object.getDouble("volt_s")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("volt_s")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("volt_s")).floatValue();
                    }
                    mValueT.add(BigDecimal.valueOf(object.getDouble("volt_t")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("volt_t")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("volt_t")).floatValue();
                    }
                } else if (mGraph.equals("power")) {
                    mValueR.add(BigDecimal.valueOf(object.getDouble("power_r")).floatValue());
                    if (i == 0) {
                        maksValue = BigDecimal.valueOf(object.getDouble("power_r")).floatValue();
                    } else {
                        if (maksValue < BigDecimal.valueOf(object.getDouble("power_r")).floatValue()) {
                            maksValue = BigDecimal.valueOf(object.getDouble("power_r")).floatValue();
                        }
                    }
                    mValueS.add(BigDecimal.valueOf(object.getDouble("power_s")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("power_s")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("power_s")).floatValue();
                    }
                    mValueT.add(BigDecimal.valueOf(object.getDouble("power_t")).floatValue());
                    if (maksValue < BigDecimal.valueOf(object.getDouble("power_t")).floatValue()) {
                        maksValue = BigDecimal.valueOf(object.getDouble("power_t")).floatValue();
                    }
                }
            }
        }
        //Setting MaxValue Of Y-Axis
        if (mGraph.equals("current")) {
            // The axis top is twice the peak rounded to a whole number, kept between 1 and 15.
            // Example: a peak of 3.4 gives round(6.8) = 7; 0.4 gives round(0.8) = 1 and takes the
            // first branch; 9 gives 18, which is capped at 15.
            if (Math.round(maksValue * 2.0) <= 1) {
                maksYAxis = 1f;
            } else if (Math.round(maksValue * 2.0) >= 15) {
                maksYAxis = 15f;
            } else {
                maksYAxis = Math.round(maksValue * 2.0);
            }
            minYAxis = 0f;
        } else if (mGraph.equals("voltage")) {
            // Only when the doubled peak rounds to 250 or more does the axis switch to a fixed 150
            // to 250 window; below that it spans 0 to the doubled peak. Example: a peak of 220
            // gives 440, so 150 to 250; a peak of 100 gives 200, so 0 to 200.
            if (Math.round(maksValue * 2.0) <= 1) {
                maksYAxis = 1f;
                minYAxis = 0f;
            } else if (Math.round(maksValue * 2.0) >= 250) {
                maksYAxis = 250f;
                minYAxis = 150f;
            } else {
                maksYAxis = Math.round(maksValue * 2.0);
                minYAxis = 0f;
            }
        } else if (mGraph.equals("power")) {
            // Same doubling for power, capped at 2200. Example: a peak of 500 gives 1000; a peak
            // of 1500 gives 3000, which becomes 2200.
            if (Math.round(maksValue * 2.0) <= 1) {
                maksYAxis = 1f;
            } else if (Math.round(maksValue * 2.0) >= 2200) {
                maksYAxis = 2200f;
            } else {
                // Math.round of a double returns a long, which is widened to float on assignment.
                maksYAxis = Math.round(maksValue * 2.0);
            }
            minYAxis = 0f;
        }
    }

    /**
     * Loads a single series into the chart. If the chart already holds a dataset, it appends only
     * the next point, taking x from that dataset's entry count and y from the same index of value.
     * Otherwise it builds one dataset from the whole list.
     */
    private void setData(List<Float> value) {
        List<Entry> values = new ArrayList<>();

        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            // Example: with 5 entries already shown this adds Entry(5, value.get(5)), so value
            // must hold at least 6 items or get throws IndexOutOfBoundsException.
            chart.getData().addEntry(new Entry(chart.getData().getDataSetByIndex(0).getEntryCount(),
                    value.get(chart.getData().getDataSetByIndex(0).getEntryCount()))
                    , 0);
            // Both calls are needed: the data recomputes its ranges, then the chart picks up the
            // change before the redraw.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // x is the row index, the same position that ChartAXisValueFormatter looks up in
            // mTimeList.
            for (int i = 0; i < value.size(); i++) {
                values.add(new Entry(i, value.get(i)));
            }
            LineDataSet set1 = null;
            // The label depends on the graph kind. When the day has no rows, the dataset is
            // created from null instead of the empty list.
            if (mGraph.equals("current")) {
                if(values.size() > 0){
                    set1 = new LineDataSet(values, getResources().getString(R.string.graph_label_amps));
                }else{
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_amps));
                }
            } else if (mGraph.equals("voltage")) {
                if(values.size() > 0){
                    set1 = new LineDataSet(values, getResources().getString(R.string.graph_label_volt));
                }else{
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_volt));
                }
            } else if (mGraph.equals("power")) {
                if(values.size() > 0) {
                    set1 = new LineDataSet(values, getResources().getString(R.string.graph_label_power));
                }else{
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_power));
                }
            }
            // Dashed blue line with solid red circles of radius 3 at each point; values are not
            // printed beside the points.
            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.setColor(Color.BLUE);
            set1.setCircleColor(Color.RED);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);
            set1.setDrawValues(false);
            set1.enableDashedHighlightLine(10f, 5f, 0f);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
        // Shows at most 60 x units, which is 60 rows, at once; the next call then scrolls so the
        // view ends at the newest point.
        chart.setVisibleXRangeMaximum(60);
        // this automatically refreshes the chart (calls invalidate())
        chart.moveViewToX(chart.getData().getEntryCount());
    }

    /**
     * Same flow as setData for three series. Dataset indices 0, 1 and 2 hold R, S and T, and the
     * append branch relies on that order.
     */
    private void setData3(List<Float> valueR, List<Float> valueS, List<Float> valueT) {
        List<Entry> valuesR = new ArrayList<>();
        List<Entry> valuesS = new ArrayList<>();
        List<Entry> valuesT = new ArrayList<>();

        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            // Each phase takes its next x from its own dataset's entry count, so the three stay
            // aligned only while they grow together.
            chart.getData().addEntry(new Entry(chart.getData().getDataSetByIndex(0).getEntryCount(),
                    valueR.get(chart.getData().getDataSetByIndex(0).getEntryCount()))
                    , 0);
            chart.getData().addEntry(new Entry(chart.getData().getDataSetByIndex(1).getEntryCount(),
                    valueS.get(chart.getData().getDataSetByIndex(1).getEntryCount()))
                    , 1);
            chart.getData().addEntry(new Entry(chart.getData().getDataSetByIndex(2).getEntryCount(),
                    valueT.get(chart.getData().getDataSetByIndex(2).getEntryCount()))
                    , 2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // The loop length is taken from R alone. parseItems adds to R, S and T in the same
            // row, so all three lists have the same size; parsing that stops partway through a row
            // leaves all three empty.
            for (int i = 0; i < valueR.size(); i++) {
                valuesR.add(new Entry(i, valueR.get(i)));
                valuesS.add(new Entry(i, valueS.get(i)));
                valuesT.add(new Entry(i, valueT.get(i)));
            }

            //R-----
            LineDataSet set1 = null;
            // R label for the graph kind; an empty day passes null, as in setData.
            if (mGraph.equals("current")) {
                if (valuesR.size() > 0) {
                    set1 = new LineDataSet(valuesR, getResources().getString(R.string.graph_label_amps_r));
                } else {
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_amps_r));
                }
            } else if (mGraph.equals("voltage")) {
                if (valuesR.size() > 0) {
                    set1 = new LineDataSet(valuesR, getResources().getString(R.string.graph_label_volt_r));
                } else {
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_volt_r));
                }
            } else if (mGraph.equals("power")) {
                if (valuesR.size() > 0) {
                    set1 = new LineDataSet(valuesR, getResources().getString(R.string.graph_label_power_r));
                } else {
                    set1 = new LineDataSet(null, getResources().getString(R.string.graph_label_power_r));
                }
            }
            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            // R: blue line with red circles; the red matches the R limit lines.
            set1.setColor(Color.BLUE);
            set1.setCircleColor(Color.RED);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);
            set1.setDrawValues(false);
            set1.enableDashedHighlightLine(10f, 5f, 0f);

            //S-----
            LineDataSet set2 = null;
            if (mGraph.equals("current")) {
                if (valuesS.size() > 0) {
                    set2 = new LineDataSet(valuesS, getResources().getString(R.string.graph_label_amps_s));
                } else {
                    set2 = new LineDataSet(null, getResources().getString(R.string.graph_label_amps_s));
                }
            } else if (mGraph.equals("voltage")) {
                if (valuesS.size() > 0) {
                    set2 = new LineDataSet(valuesS, getResources().getString(R.string.graph_label_volt_s));
                } else {
                    set2 = new LineDataSet(null, getResources().getString(R.string.graph_label_volt_s));
                }
            } else if (mGraph.equals("power")) {
                if (valuesS.size() > 0) {
                    set2 = new LineDataSet(valuesS, getResources().getString(R.string.graph_label_power_s));
                } else {
                    set2 = new LineDataSet(null, getResources().getString(R.string.graph_label_power_s));
                }
            }
            set2.setDrawIcons(false);
            set2.enableDashedLine(10f, 5f, 0f);
            // S: orange line with purple circles; the purple matches the S limit lines.
            set2.setColor(getResources().getColor(R.color.orange_201));
            set2.setCircleColor(getResources().getColor(R.color.purple_201));
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawCircleHole(false);
            set2.setFormLineWidth(1f);
            set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set2.setFormSize(15.f);
            set2.setDrawValues(false);
            set2.enableDashedHighlightLine(10f, 5f, 0f);

            //T-----
            LineDataSet set3 = null;
            if (mGraph.equals("current")) {
                if (valuesT.size() > 0) {
                    set3 = new LineDataSet(valuesT, getResources().getString(R.string.graph_label_amps_t));
                } else {
                    set3 = new LineDataSet(null, getResources().getString(R.string.graph_label_amps_t));
                }
            } else if (mGraph.equals("voltage")) {
                if (valuesT.size() > 0) {
                    set3 = new LineDataSet(valuesT, getResources().getString(R.string.graph_label_volt_t));
                } else {
                    set3 = new LineDataSet(null, getResources().getString(R.string.graph_label_volt_t));
                }
            } else if (mGraph.equals("power")) {
                if (valuesT.size() > 0) {
                    set3 = new LineDataSet(valuesT, getResources().getString(R.string.graph_label_power_t));
                } else {
                    set3 = new LineDataSet(null, getResources().getString(R.string.graph_label_power_t));
                }
            }
            set3.setDrawIcons(false);
            set3.enableDashedLine(10f, 5f, 0f);
            // T: black line with green circles; the green matches the T limit lines.
            set3.setColor(Color.BLACK);
            set3.setCircleColor(getResources().getColor(R.color.green_301));
            set3.setLineWidth(1f);
            set3.setCircleRadius(3f);
            set3.setDrawCircleHole(false);
            set3.setFormLineWidth(1f);
            set3.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set3.setFormSize(15.f);
            set3.setDrawValues(false);
            set3.enableDashedHighlightLine(10f, 5f, 0f);


            List<ILineDataSet> dataSets = new ArrayList<>();
            // The add order fixes the dataset indices 0, 1 and 2 that the append branch uses for
            // R, S and T.
            dataSets.add(set1); // add the data sets
            dataSets.add(set2);
            dataSets.add(set3);

            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
        // Same 60-row window and scroll to the newest point as in setData.
        chart.setVisibleXRangeMaximum(60);
        // this automatically refreshes the chart (calls invalidate())
        chart.moveViewToX(chart.getData().getEntryCount());
    }

    /**
     * Turns an x position into the time label at that index. It keeps the list it is given rather
     * than a copy, so it shares mTimeList with the marker.
     */
    public class ChartAXisValueFormatter implements IAxisValueFormatter {

        private List<String> mValues;

        public ChartAXisValueFormatter(List<String> aValues) {
            this.mValues = aValues;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            int index = (int) value;
            // Positions before the first row or past the last one, such as axis padding, get an
            // empty label; an empty list gives an empty label everywhere.
            if (index >= 0 && index < mValues.size()) {
                return mValues.get(index);
            } else {
                return "";
            }
        }

    }
}
