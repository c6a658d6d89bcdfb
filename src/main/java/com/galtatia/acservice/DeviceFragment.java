/*
 * Shows the air conditioner devices of one customer as rows of gauges and keeps them current by
 * polling a server once a minute. Every request goes into an HttpHandler started in onCreate. One
 * of its two listeners hands the response to the view model and redraws the list; the other clears
 * the list and shows a no-device or no-connection message. The device list lives in
 * DeviceFragmentViewModel, so a recreated view can redraw from it, while the connection flag, the
 * list flag and the customer key pass through the saved instance state. onCreateView requests data
 * and starts the Timer, onPause cancels it, onResume restarts it and onDestroy quits the handler.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFragment extends VisibleFragment {

    private static final String TAG = "DeviceFragment";

    /**
     * Key of the customer API key in the fragment arguments. It is read only when onCreateView
     * runs without saved state.
     */
    private static final String ARG_APIKEY = "apiKeyCustomer";
    /**
     * This key and the next two are the saved-state keys that onSaveInstanceState writes and
     * onCreateView reads back. The device rows themselves are not saved here, because they stay in
     * the view model.
     */
    private static final String DEVICE_LIST = "deviceList";
    private static final String CONNECTION = "connection";
    private static final String CUSTOMER_APIKEY = "apiKey";

    private RecyclerView mDeviceRecyclerView;
    private DeviceAdapter mAdapter;
    private TextView mEmptyView;

    /**
     * Created and started once per fragment in onCreate and quit in onDestroy, so every view the
     * fragment builds sends its requests through this one queue.
     */
    private HttpHandler mHttpHandler;
    /**
     * True from onStop until onResume. While it is set, a response carrying device data clears the
     * queue instead of updating the views.
     */
    private boolean mOnStop;
    /**
     * Connection flag from the last response. It is saved so a recreated view can show the list or
     * the no-connection message again without a new request.
     */
    private boolean mConnection;
    /**
     * Set to true by a response with device data and to false by an empty one. On restore it
     * decides between updateUI and updateEmptyUI.
     */
    private boolean isDeviceList;
    /**
     * False only between onPause and the next onResume or onCreateView. onResume reads it to
     * decide whether it must fetch and reschedule.
     */
    private boolean isTimer;
    /**
     * Replaced on every startUpdateMain call because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private Timer mTimer;
    /**
     * Comes from the arguments on first creation and from saved state afterwards. It is sent as
     * api_customer and passed on to the graph and history screens.
     */
    private String mCustomerApiKey;

    private UserPreferences mUserPreferences;
    /**
     * Scoped to this fragment, so the parsed device list outlives views torn down by configuration
     * changes.
     */
    private DeviceFragmentViewModel modelDevice;
    /**
     * Key of the logged-in user, read once in onCreate and sent as api_key in every request.
     */
    private String mApiKey;

    private final String mUrlAddress = "https://api.example:4599/";
    /**
     * Each request path is this prefix, the user key, "&api_customer=" and the customer key. The
     * base and the path are passed to queueHttp separately.
     */
    private final String updateDevice = "UpdateDataDevice.php?api_key=";

    public DeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String apiKeyCustomer) {
        // The key travels in the arguments, so it is still there when the system recreates the
        // fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString(ARG_APIKEY, apiKeyCustomer);

        DeviceFragment fragment = new DeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modelDevice = new ViewModelProvider(this).get(DeviceFragmentViewModel.class);
        mUserPreferences = new UserPreferences(getActivity());
        // Expects a logged-in user to be stored in the preferences by the time this fragment is
        // created.
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // A Handler created without a Looper binds to the thread running onCreate, which is the
        // main thread, and it is handed to the HttpHandler for its responses.
        Handler responseHandler = new Handler();
        mHttpHandler = new HttpHandler(responseHandler);
        // Handles a response that carries device data. The view model parses the headers string
        // into its list before updateUI runs, so the adapter sees the new rows.
        mHttpHandler.setMainHandlerListener(new HttpHandler.MainHandlerListener() {
            @Override
            public void onMainHandler(String responseHeadersInfo, boolean connection) {
                modelDevice.createHeadersInfo(responseHeadersInfo);

                // After onStop the views are left alone, and whatever is still queued is dropped.
                if (mOnStop)
                    mHttpHandler.clearQueue();
                else {
                    isDeviceList = true;
                    updateUI(connection);
                }
            }
        });

        // Handles a response without device data; the connection flag tells updateEmptyUI which
        // message to show.
        mHttpHandler.setEmptyHandlerListener(new HttpHandler.EmptyHandlerListener() {
            @Override
            public void onEmptyHandler(boolean connection) {
                isDeviceList = false;

                if (modelDevice.getAirConditionerDatas() != null && modelDevice.getAirConditionerDatas().size() > 0) {
                    // The count is taken before clear(). For four old rows this calls
                    // notifyItemRangeRemoved(0, 4); reading the size after clearing would report
                    // zero.
                    int removedCount = modelDevice.getAirConditionerDatas().size();
                    modelDevice.getAirConditionerDatas().clear();
                    mAdapter.notifyItemRangeRemoved(0, removedCount);
                }
                updateEmptyUI(connection);
            }
        });

        // The thread is started only here, so one thread serves the whole life of the fragment,
        // across any number of views.
        mHttpHandler.start();
        mHttpHandler.getLooper(); // Ensuring that the HttpHandler has been setup

        // Marked early; onCreateView schedules the timer before the first onResume reads this
        // flag.
        isTimer = true;
        Log.i(TAG, "Background thread started");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        mDeviceRecyclerView = view.findViewById(R.id.device_recycler_view);
        mDeviceRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        // A new LinearLayoutManager defaults to vertical, which matches the list's own
        // orientation, so the dividers fall between rows.
        DividerItemDecoration itemDecor = new DividerItemDecoration(mDeviceRecyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        mDeviceRecyclerView.addItemDecoration(itemDecor);

        // This single TextView shows both the no-device and the no-connection message, in place of
        // the list.
        mEmptyView = view.findViewById(R.id.empty_mailbox);

        // Recreated view: the flags and the customer key come back from the bundle.
        if (savedInstanceState != null) {
            mConnection = savedInstanceState.getBoolean(CONNECTION);
            isDeviceList = savedInstanceState.getBoolean(DEVICE_LIST);
            mCustomerApiKey = savedInstanceState.getString(CUSTOMER_APIKEY);

            // If the view model kept its list, the old state is redrawn without a request.
            // Otherwise, for example when the view model did not survive, the data is fetched
            // again.
            if (modelDevice.getAirConditionerDatas() != null) {
                if (isDeviceList)
                    updateUI(mConnection);
                else
                    updateEmptyUI(mConnection);
            } else if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, updateDevice + mApiKey + "&api_customer=" + mCustomerApiKey, 0);
            }

            Log.i(TAG, "SavedInstance");
        } else {
            // First view: nothing is shown as connected until the first response sets these flags.
            mConnection = false;
            isDeviceList = false;
            mCustomerApiKey = getArguments().getString(ARG_APIKEY);
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, updateDevice + mApiKey + "&api_customer=" + mCustomerApiKey, 0);
            }

            Log.i(TAG, "Create");
        }
        // Runs for every new view, so the first timed poll comes one minute after the view was
        // built; the request queued above covers the time until then.
        startUpdateMain();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Lets responses update the views again after onStop had blocked them.
        mOnStop = false;

        // isTimer is false only after onPause has cancelled the timer. Resuming then fetches at
        // once and starts a new minute timer. The first resume after each onCreateView skips this,
        // since onCreateView already did both.
        if (!isTimer) {
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, updateDevice + mApiKey + "&api_customer=" + mCustomerApiKey, 0);
            }
            startUpdateMain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // cancel stops future runs and purge drops the cancelled task from the timer's queue.
        // Clearing isTimer makes the next onResume fetch at once and schedule a new timer.
        mTimer.cancel();
        mTimer.purge();
        isTimer = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three values are saved; the rows are rebuilt from the view model or from a
        // new request.
        outState.putBoolean(CONNECTION, mConnection);
        outState.putBoolean(DEVICE_LIST, isDeviceList);
        outState.putString(CUSTOMER_APIKEY, mCustomerApiKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        // The flag is set before queuing, so when the answer to this request arrives with device
        // data, the main listener clears the queue instead of touching the views.
        mOnStop = true;
        mHttpHandler.queueHttp(mUrlAddress, updateDevice + mApiKey + "&api_customer=" + mCustomerApiKey, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the background thread. onPause has already cancelled the timer by this point, so no
        // task queues more requests afterwards.
        mHttpHandler.quit();
    }

    /**
     * Row view holding six gauges. The constructor sizes them to the screen and sets the fixed
     * bands of the four multi gauges; bind fills in one device each time the row is reused.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder {
        /**
         * Working variable. Each new Range is assigned here before it is added to a gauge, and the
         * field keeps only the last one.
         */
        private Range mRange;

        private TextView mDeviceId;
        private TextView mRemark;
        private FullGauge mHourGauge;
        private FullGauge mTemperatureGauge;
        private MultiGauge mAmpereGauge;
        private MultiGauge mVoltageGauge;
        private MultiGauge mPowerGauge;
        private MultiGauge mFrequencyGauge;

        private TextView mTotalPeriode;
        private ImageView mGraphic;
        private ImageView mHistory;

        public DeviceHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.show_device, parent, false));

            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(displayMetrics);

            float sizeWidth;
            float divideWidth;
            // The screen width in dp, less a margin, is split into three equal sides in portrait
            // or six in landscape. At 1080 px and density 3 in portrait, this gives 360 - 18 = 342
            // dp, then 114 dp, then 342 px per side.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                divideWidth = 3F;
                sizeWidth = displayMetrics.widthPixels / getContext().getResources().getDisplayMetrics().density - 18F;
            } else {
                divideWidth = 6F;
                // In landscape at 2340 px and density 3, this gives 780 - 38 = 742 dp, then about
                // 123.7 dp, which the int cast below turns into 371 px.
                sizeWidth = displayMetrics.widthPixels / getContext().getResources().getDisplayMetrics().density - 38F;
            }

            float sizeReal = sizeWidth / divideWidth;
            Typeface faceSegment = Typeface.createFromAsset(getContext().getAssets(), "fonts/Seven Segment.ttf");

            mDeviceId = itemView.findViewById(R.id.deviceIdText);
            mRemark = itemView.findViewById(R.id.remarkText);

            mHourGauge = itemView.findViewById(R.id.hoursGauge);
            ViewGroup.LayoutParams params = mHourGauge.getLayoutParams();
            // The side in dp is turned back into pixels, and width and height get the same value,
            // so every gauge is square.
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mHourGauge.setLayoutParams(params);
            mHourGauge.setDisplayValuePoint(true);
            // The cast truncates the hour value toward zero, so 12.7 is shown as "12".
            mHourGauge.setFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return String.valueOf((int) value);
                }
            });

            mTemperatureGauge = itemView.findViewById(R.id.temperatureGauge);
            params = mTemperatureGauge.getLayoutParams();
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mTemperatureGauge.setLayoutParams(params);
            mTemperatureGauge.setDisplayValuePoint(true);
            // The title is the degree Celsius sign.
            mTemperatureGauge.setTitle("\u2103");

            mAmpereGauge = itemView.findViewById(R.id.ampereGauge);
            params = mAmpereGauge.getLayoutParams();
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mAmpereGauge.setLayoutParams(params);
            mAmpereGauge.setTitle("A");

            mVoltageGauge = itemView.findViewById(R.id.voltageGauge);
            params = mVoltageGauge.getLayoutParams();
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mVoltageGauge.setLayoutParams(params);
            mVoltageGauge.setTitle("V");

            mPowerGauge = itemView.findViewById(R.id.powerGauge);
            params = mPowerGauge.getLayoutParams();
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mPowerGauge.setLayoutParams(params);
            mPowerGauge.setTitle("W");

            mFrequencyGauge = itemView.findViewById(R.id.frequencyGauge);
            params = mFrequencyGauge.getLayoutParams();
            params.width = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            params.height = (int) (sizeReal * getContext().getResources().getDisplayMetrics().density);
            mFrequencyGauge.setLayoutParams(params);
            mFrequencyGauge.setTitle("Hz");

            // Each multi gauge gets one full-scale band per sub-gauge, in the first, second and
            // third colour. They are set only here, because bind never clears them. Their ends
            // must match the max values bind sets: 15, 250, 2200 and 100.
            mRange = new Range();
            mRange.setColor(Color.parseColor("#ce0000"));
            mRange.setFrom(0);
            mRange.setTo(15);
            mAmpereGauge.addRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#3f3cd9"));
            mRange.setFrom(0);
            mRange.setTo(15);
            mAmpereGauge.addSecondRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#00b20b"));
            mRange.setFrom(0);
            mRange.setTo(15);
            mAmpereGauge.addThirdRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#ce0000"));
            mRange.setFrom(0);
            mRange.setTo(250);
            mVoltageGauge.addRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#3f3cd9"));
            mRange.setFrom(0);
            mRange.setTo(250);
            mVoltageGauge.addSecondRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#00b20b"));
            mRange.setFrom(0);
            mRange.setTo(250);
            mVoltageGauge.addThirdRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#ce0000"));
            mRange.setFrom(0);
            mRange.setTo(2200);
            mPowerGauge.addRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#3f3cd9"));
            mRange.setFrom(0);
            mRange.setTo(2200);
            mPowerGauge.addSecondRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#00b20b"));
            mRange.setFrom(0);
            mRange.setTo(2200);
            mPowerGauge.addThirdRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#ce0000"));
            mRange.setFrom(0);
            mRange.setTo(100);
            mFrequencyGauge.addRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#3f3cd9"));
            mRange.setFrom(0);
            mRange.setTo(100);
            mFrequencyGauge.addSecondRange(mRange);

            mRange = new Range();
            mRange.setColor(Color.parseColor("#00b20b"));
            mRange.setFrom(0);
            mRange.setTo(100);
            mFrequencyGauge.addThirdRange(mRange);

            // Total running time, drawn in the seven-segment asset font.
            mTotalPeriode = itemView.findViewById(R.id.totalPeriodText);
            mTotalPeriode.setTextColor(getResources().getColor(R.color.blue_501));
            mTotalPeriode.setTypeface(faceSegment, Typeface.BOLD);

            mGraphic = itemView.findViewById(R.id.graphImage);
            mHistory = itemView.findViewById(R.id.historyImage);
        }

        public void bind(final AirConditionerData device, int position) {
            int settingHours;
            int periodHours;
            int totalHours;

            // The cast binds before the division, so seconds become whole hours by truncation:
            // 9000 s gives 2 and 3599 s gives 0.
            periodHours = (int) device.getPeriodTime() / 3600;
            totalHours = (int) device.getTotalTime() / 3600;
            settingHours = (int) device.getSettingHours() / 3600;

            // The three period arrays are parallel and are read by the index of the color array,
            // so all three must keep the same length. The bands are fractions of the setting
            // hours. For 1000 setting hours that gives green 0 to 800, yellow 800 to 950 and red
            // 950 to 1000. A rebound row first drops the bands of the device it showed before.
            mHourGauge.clearRanges();
            for (int i = 0; i < listPeriodColor.length; i++) {
                mRange = new Range();
                mRange.setColor(Color.parseColor(listPeriodColor[i]));
                mRange.setFrom(listPeriodStart[i] * settingHours);
                mRange.setTo(listPeriodEnd[i] * settingHours);
                mHourGauge.addRange(mRange);
            }

            // Six parallel temperature bands on the fixed 0 to 100 scale: 0-20, 20-25, 25-32,
            // 32-40, 40-60 and 60-100. They are cleared first so a reused row does not stack
            // bands.
            mTemperatureGauge.clearRanges();
            for (int i = 0; i < listTemperatureColor.length; i++) {
                mRange = new Range();
                mRange.setColor(Color.parseColor(listTemperatureColor[i]));
                mRange.setFrom(listTemperatureStart[i] * 100);
                mRange.setTo(listTemperatureEnd[i] * 100);
                mTemperatureGauge.addRange(mRange);
            }

            mDeviceId.setText(getString(R.string.device_id, device.getDeviceId()));
            // Visibility is set in both branches because a recycled row may come from a device
            // with the other case.
            if (device.getRemark() == null) {
                mRemark.setVisibility(View.GONE);
            } else {
                mRemark.setText("(" + device.getRemark() + ")");
                mRemark.setVisibility(View.VISIBLE);
            }

            // Band colours show only for a positive value, so a zero period draws the plain gauge.
            if (periodHours > 0)
                mHourGauge.setUseRangeBGColor(true);
            else
                mHourGauge.setUseRangeBGColor(false);
            mHourGauge.setMinValue(0);
            // The scale ends at the setting hours, so a period beyond them goes past the gauge's
            // end.
            mHourGauge.setMaxValue(settingHours);
            mHourGauge.setValue(periodHours);
            mHourGauge.setValueText(periodHours);

            if (device.getTemperature() > 0)
                mTemperatureGauge.setUseRangeBGColor(true);
            else
                mTemperatureGauge.setUseRangeBGColor(false);
            mTemperatureGauge.setMinValue(0);
            mTemperatureGauge.setMaxValue(100);
            // The temperature becomes a double by way of its decimal text.
            mTemperatureGauge.setValue(Double.parseDouble(String.valueOf(device.getTemperature())));
            mTemperatureGauge.setValueText(Double.parseDouble(String.valueOf(device.getTemperature())));

            // Phase 0 means one reading per gauge. Any other phase enables the second and third
            // sub-gauges for the R, S and T values. The text sizes are set only in the
            // single-phase branch; the three-phase branch leaves them as they are.
            if (device.getPhase() == 0) {
                if (device.getAmpsValue() > 0)
                    mAmpereGauge.setUseRangeBGColor(true);
                else
                    mAmpereGauge.setUseRangeBGColor(false);
                mAmpereGauge.setDisplayValuePoint(true);
                mAmpereGauge.setEnableSecondGauge(false);
                mAmpereGauge.setEnableThirdGauge(false);
                mAmpereGauge.getTextPaint().setTextSize(100);
                mAmpereGauge.getTitlePaint().setTextSize(50);
                mAmpereGauge.setMinValue(0);
                mAmpereGauge.setMaxValue(15);
                mAmpereGauge.setValue(Double.parseDouble(String.valueOf(device.getAmpsValue())));
                mAmpereGauge.setValueText(Double.parseDouble(String.valueOf(device.getAmpsValue())));
            } else {
                // In three-phase mode the bands show only when all three readings are positive; a
                // single zero turns them off for all three.
                if (device.getAmpsValueR() > 0 && device.getAmpsValueS() > 0 && device.getAmpsValueT() > 0) {
                    mAmpereGauge.setUseRangeBGColor(true);
                    mAmpereGauge.setUseSecondRangeBGColor(true);
                    mAmpereGauge.setUseThirdRangeBGColor(true);
                } else {
                    mAmpereGauge.setUseRangeBGColor(false);
                    mAmpereGauge.setUseSecondRangeBGColor(false);
                    mAmpereGauge.setUseThirdRangeBGColor(false);
                }
                mAmpereGauge.setDisplayValuePoint(false);
                mAmpereGauge.setEnableSecondGauge(true);
                mAmpereGauge.setEnableThirdGauge(true);
                mAmpereGauge.setMinValue(0);
                mAmpereGauge.setMaxValue(15);
                mAmpereGauge.setValue(Double.parseDouble(String.valueOf(device.getAmpsValueR())));
                mAmpereGauge.setSecondMinValue(0);
                mAmpereGauge.setSecondMaxValue(15);
                mAmpereGauge.setSecondValue(Double.parseDouble(String.valueOf(device.getAmpsValueS())));
                mAmpereGauge.setThirdMinValue(0);
                mAmpereGauge.setThirdMaxValue(15);
                mAmpereGauge.setThirdValue(Double.parseDouble(String.valueOf(device.getAmpsValueT())));
                // The value text shows the first sub-gauge, which holds the R value.
                mAmpereGauge.setValueText(mAmpereGauge.getValue());
            }
            mAmpereGauge.setCheckOnline(device.isOnlineTime());

            // Same single- or three-phase split as the current gauge, on a 0 to 250 scale.
            if (device.getPhase() == 0) {
                if (device.getVoltValue() > 0)
                    mVoltageGauge.setUseRangeBGColor(true);
                else
                    mVoltageGauge.setUseRangeBGColor(false);
                mVoltageGauge.setDisplayValuePoint(true);
                mVoltageGauge.setEnableSecondGauge(false);
                mVoltageGauge.setEnableThirdGauge(false);
                mVoltageGauge.getTextPaint().setTextSize(100);
                mVoltageGauge.getTitlePaint().setTextSize(50);
                mVoltageGauge.setMinValue(0);
                mVoltageGauge.setMaxValue(250);
                mVoltageGauge.setValue(Double.parseDouble(String.valueOf(device.getVoltValue())));
                mVoltageGauge.setValueText(Double.parseDouble(String.valueOf(device.getVoltValue())));
            } else {
                if (device.getVoltValueR() > 0 && device.getVoltValueS() > 0 && device.getVoltValueT() > 0) {
                    mVoltageGauge.setUseRangeBGColor(true);
                    mVoltageGauge.setUseSecondRangeBGColor(true);
                    mVoltageGauge.setUseThirdRangeBGColor(true);
                } else {
                    mVoltageGauge.setUseRangeBGColor(false);
                    mVoltageGauge.setUseSecondRangeBGColor(false);
                    mVoltageGauge.setUseThirdRangeBGColor(false);
                }
                mVoltageGauge.setDisplayValuePoint(false);
                mVoltageGauge.setEnableSecondGauge(true);
                mVoltageGauge.setEnableThirdGauge(true);
                mVoltageGauge.setMinValue(0);
                mVoltageGauge.setMaxValue(250);
                mVoltageGauge.setValue(Double.parseDouble(String.valueOf(device.getVoltValueR())));
                mVoltageGauge.setSecondMinValue(0);
                mVoltageGauge.setSecondMaxValue(250);
                mVoltageGauge.setSecondValue(Double.parseDouble(String.valueOf(device.getVoltValueS())));
                mVoltageGauge.setThirdMinValue(0);
                mVoltageGauge.setThirdMaxValue(250);
                mVoltageGauge.setThirdValue(Double.parseDouble(String.valueOf(device.getVoltValueT())));
                mVoltageGauge.setValueText(mVoltageGauge.getValue());
            }
            mVoltageGauge.setCheckOnline(device.isOnlineTime());

            // Same split again for power, on a 0 to 2200 scale.
            if (device.getPhase() == 0) {
                if (device.getPowerValue() > 0)
                    mPowerGauge.setUseRangeBGColor(true);
                else
                    mPowerGauge.setUseRangeBGColor(false);

                mPowerGauge.setDisplayValuePoint(true);
                mPowerGauge.setEnableSecondGauge(false);
                mPowerGauge.setEnableThirdGauge(false);
                mPowerGauge.getTextPaint().setTextSize(100);
                mPowerGauge.getTitlePaint().setTextSize(50);
                mPowerGauge.setMinValue(0);
                mPowerGauge.setMaxValue(2200);
                mPowerGauge.setValue(Double.parseDouble(String.valueOf(device.getPowerValue())));
                mPowerGauge.setValueText(Double.parseDouble(String.valueOf(device.getPowerValue())));
            } else {
                if (device.getPowerValueR() > 0 && device.getPowerValueS() > 0 && device.getPowerValueT() > 0) {
                    mPowerGauge.setUseRangeBGColor(true);
                    mPowerGauge.setUseSecondRangeBGColor(true);
                    mPowerGauge.setUseThirdRangeBGColor(true);
                } else {
                    mPowerGauge.setUseRangeBGColor(false);
                    mPowerGauge.setUseSecondRangeBGColor(false);
                    mPowerGauge.setUseThirdRangeBGColor(false);
                }
                mPowerGauge.setDisplayValuePoint(false);
                mPowerGauge.setEnableSecondGauge(true);
                mPowerGauge.setEnableThirdGauge(true);
                mPowerGauge.setMinValue(0);
                mPowerGauge.setMaxValue(2200);
                mPowerGauge.setValue(Double.parseDouble(String.valueOf(device.getPowerValueR())));
                mPowerGauge.setSecondMinValue(0);
                mPowerGauge.setSecondMaxValue(2200);
                mPowerGauge.setSecondValue(Double.parseDouble(String.valueOf(device.getPowerValueS())));
                mPowerGauge.setThirdMinValue(0);
                mPowerGauge.setThirdMaxValue(2200);
                mPowerGauge.setThirdValue(Double.parseDouble(String.valueOf(device.getPowerValueT())));
                mPowerGauge.setValueText(mPowerGauge.getValue());
            }
            mPowerGauge.setCheckOnline(device.isOnlineTime());

            // Same split for frequency, on a 0 to 100 scale.
            if (device.getPhase() == 0) {
                if (device.getFrequencyValue() > 0)
                    mFrequencyGauge.setUseRangeBGColor(true);
                else
                    mFrequencyGauge.setUseRangeBGColor(false);

                mFrequencyGauge.setDisplayValuePoint(true);
                mFrequencyGauge.setEnableSecondGauge(false);
                mFrequencyGauge.setEnableThirdGauge(false);
                mFrequencyGauge.getTextPaint().setTextSize(100);
                mFrequencyGauge.getTitlePaint().setTextSize(50);
                mFrequencyGauge.setMinValue(0);
                mFrequencyGauge.setMaxValue(100);
                mFrequencyGauge.setValue(Double.parseDouble(String.valueOf(device.getFrequencyValue())));
                mFrequencyGauge.setValueText(Double.parseDouble(String.valueOf(device.getFrequencyValue())));
            } else {
                if (device.getFrequencyValueR() > 0 && device.getFrequencyValueS() > 0 && device.getFrequencyValueT() > 0) {
                    mFrequencyGauge.setUseRangeBGColor(true);
                    mFrequencyGauge.setUseSecondRangeBGColor(true);
                    mFrequencyGauge.setUseThirdRangeBGColor(true);
                } else {
                    mFrequencyGauge.setUseRangeBGColor(false);
                    mFrequencyGauge.setUseSecondRangeBGColor(false);
                    mFrequencyGauge.setUseThirdRangeBGColor(false);
                }
                mFrequencyGauge.setDisplayValuePoint(false);
                mFrequencyGauge.setEnableSecondGauge(true);
                mFrequencyGauge.setEnableThirdGauge(true);
                mFrequencyGauge.setMinValue(0);
                mFrequencyGauge.setMaxValue(100);
                mFrequencyGauge.setValue(Double.parseDouble(String.valueOf(device.getFrequencyValueR())));
                mFrequencyGauge.setSecondMinValue(0);
                mFrequencyGauge.setSecondMaxValue(100);
                mFrequencyGauge.setSecondValue(Double.parseDouble(String.valueOf(device.getFrequencyValueS())));
                mFrequencyGauge.setThirdMinValue(0);
                mFrequencyGauge.setThirdMaxValue(100);
                mFrequencyGauge.setThirdValue(Double.parseDouble(String.valueOf(device.getFrequencyValueT())));
                mFrequencyGauge.setValueText(mFrequencyGauge.getValue());
            }
            mFrequencyGauge.setCheckOnline(device.isOnlineTime());

            // Zero or one hour uses the unit string as the title; two or more hours use the
            // setting-hours hint.
            if (periodHours > 1) {
                mHourGauge.setTitle(getResources().getString(R.string.set_hours_hint));
            } else {
                mHourGauge.setTitle(getResources().getString(R.string.hour_unit));
            }

            if (device.isOnlineTime()) {
                // The raw seconds are compared, not the truncated hours. With 3601 s against 3600
                // s the text turns red even though both show 1 hour.
                if (device.getPeriodTime() <= device.getSettingHours()) {
                    mHourGauge.getTextPaint().setColor(Color.parseColor("#00b20b"));
                    mHourGauge.getTitlePaint().setColor(Color.parseColor("#00b20b"));
                } else {
                    mHourGauge.getTextPaint().setColor(Color.parseColor("#ce0000"));
                    mHourGauge.getTitlePaint().setColor(Color.parseColor("#ce0000"));
                }
                mTemperatureGauge.getTextPaint().setColor(Color.parseColor("#00b20b"));
                mTemperatureGauge.getTitlePaint().setColor(Color.parseColor("#00b20b"));
                mAmpereGauge.getTextPaint().setColor(Color.parseColor("#ce0000"));
                mAmpereGauge.getTitlePaint().setColor(Color.parseColor("#ce0000"));
                mVoltageGauge.getTextPaint().setColor(Color.parseColor("#ce0000"));
                mVoltageGauge.getTitlePaint().setColor(Color.parseColor("#ce0000"));
                mPowerGauge.getTextPaint().setColor(Color.parseColor("#ce0000"));
                mPowerGauge.getTitlePaint().setColor(Color.parseColor("#ce0000"));
                mFrequencyGauge.getTextPaint().setColor(Color.parseColor("#ce0000"));
                mFrequencyGauge.getTitlePaint().setColor(Color.parseColor("#ce0000"));
            } else {
                // Offline devices have every value and title drawn in gray.
                mHourGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mHourGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
                mTemperatureGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mTemperatureGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
                mAmpereGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mAmpereGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
                mVoltageGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mVoltageGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
                mPowerGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mPowerGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
                mFrequencyGauge.getTextPaint().setColor(getResources().getColor(R.color.gray_400));
                mFrequencyGauge.getTitlePaint().setColor(getResources().getColor(R.color.gray_400));
            }

            // totalHours both chooses the plural form and fills its placeholder.
            mTotalPeriode.setText(getResources().getQuantityString(R.plurals.subtitle_total, totalHours, totalHours));

            if (device.isHistory()) {
                // A disabled view does not perform clicks from touches, so the history listener
                // below fires only for devices that have history.
                mHistory.setEnabled(true);
                mHistory.setImageResource(R.drawable.ic_history);
            } else {
                mHistory.setEnabled(false);
                mHistory.setImageResource(R.drawable.ic_history_disable);
            }

            // The listeners are set again on every bind so they capture the device now in the row,
            // not the one a recycled holder showed before.
            mGraphic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = GraphActivity.newIntent(getActivity(), device.getDeviceId(), mCustomerApiKey, device.getPhase());
                    startActivity(intent);
                }
            });

            mHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = HistoryActivity.newIntent(getActivity(), mCustomerApiKey, device.getDeviceId());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds the view model's list by reference, so counts and rows always reflect the list as it
     * is now; changes reach the screen through the notify calls made in the listeners and in
     * updateUI.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        private List<AirConditionerData> mDeviceDatas;

        public DeviceAdapter(List<AirConditionerData> deviceDatas) {
            mDeviceDatas = deviceDatas;
        }

        @NonNull
        @Override
        public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new DeviceHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
            final AirConditionerData device = mDeviceDatas.get(position);
            holder.bind(device, position);
        }

        @Override
        public int getItemCount() {
            return mDeviceDatas.size();
        }
    }

    /**
     * Polls the server every minute, with the first run one minute after scheduling. The request
     * made right before each call covers the time until then. isAdded is checked because the task
     * runs on the Timer thread and may fire after the fragment is detached. isTimer is set here, so
     * the onResume after a view recreated from the back stack starts no second timer.
     */
    private void startUpdateMain() {
        isTimer = true;
        mTimer = new Timer();
        // Timer.schedule with a period runs with fixed delay, 60000 ms apart, so a late run pushes
        // the later ones back.
        mTimer.schedule(new TimerTask() {
            public void run() {
                if (isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress, updateDevice + mApiKey + "&api_customer=" + mCustomerApiKey, 0);
                }
            }
        }, 60 * 1000, 60 * 1000);
    }

    /**
     * Shows the list when the request reached the server, otherwise the no-connection message. The
     * adapter is built over the view model's list once per view, so a view recreated while the
     * fragment lives gets a new one. Later calls only call notifyDataSetChanged, so the view model
     * must keep refilling that same list object rather than replacing it.
     */
    private void updateUI(boolean connection) {
        // Stored so onSaveInstanceState saves the state now on screen.
        mConnection = connection;

        if (mConnection) {
            mDeviceRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            // A view rebuilt by onCreateView starts with no adapter, so a new one is attached;
            // otherwise every row is redrawn from the refilled list.
            if (mAdapter == null || mDeviceRecyclerView.getAdapter() == null) {
                mAdapter = new DeviceAdapter(modelDevice.getAirConditionerDatas());
                mDeviceRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mDeviceRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.no_connection);
            // With no connection, the queued requests are dropped; the next timer tick queues a
            // fresh one.
            mHttpHandler.clearQueue();
        }
    }

    /**
     * Hides the list and shows the no-device message when the server was reached, or the
     * no-connection message when it was not. In the second case the queued requests are also
     * dropped.
     */
    private void updateEmptyUI(boolean connection) {
        mConnection = connection;

        mDeviceRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        if (mConnection) {
            mEmptyView.setText(R.string.no_device);
        } else {
            mEmptyView.setText(R.string.no_connection);
            mHttpHandler.clearQueue();
        }
    }

    /**
     * Instance fields are initialized when the fragment is constructed, so these arrays exist
     * before any bind runs despite being declared last.
     */
    private final String[] listPeriodColor = {"#00b20b", "#E3E500", "#ce0000"};
    private final Double[] listPeriodStart = {0D, 0.80D, 0.95D};
    private final Double[] listPeriodEnd = {0.80D, 0.95D, 1D};

    /**
     * Each end equals the next start, so the six bands cover 0 to 1 without gaps before bind
     * scales them by 100.
     */
    private final String[] listTemperatureColor = {"#c602fe", "#1402fe", "#02fefb", "#5bfe02", "#feba02", "#fe0202"};
    private final Double[] listTemperatureStart = {0D, 0.20D, 0.25D, 0.32D, 0.4D, 0.6D};
    private final Double[] listTemperatureEnd = {0.2D, 0.25D, 0.32D, 0.4D, 0.6D, 1D};
}
