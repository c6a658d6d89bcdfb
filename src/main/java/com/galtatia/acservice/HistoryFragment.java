/*
 * Shows a device's service history in a RecyclerView, sending requests through an HttpHandler that
 * is started in onCreate and quit in onDestroy. A request is queued when the view is created,
 * unless restored state finds the ViewModel already holding histories, then again on each resume
 * that follows a pause and every 60 s from a Timer. Each request carries the customer key and
 * device id, read from the arguments or from saved state. A connected response goes to
 * HistoryViewModel.createHistory and then to updateUI, which binds or refreshes the adapter over
 * the model's list. An empty or failed response hides the list and shows a message instead.
 */
package com.galtatia.acservice;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends Fragment {

    /**
     * Keys for the arguments bundle that newInstance writes.
     */
    private static final String ARG_API_KEY = "api_customer";
    private static final String ARG_DEVICE_ID = "device_id";
    /**
     * Keys under which onSaveInstanceState stores the customer key and device id for onCreateView
     * to read back.
     */
    private static final String API_KEY = "apiCustomer";
    private static final String DEVICE = "wifiId";
    private static final String TAG = "HistoryFragment";
    private static final String SELECTED = "selected";

    /**
     * False only between onPause and the next timer start; onResume checks it to decide whether to
     * fetch and start a timer itself.
     */
    private boolean isTimer;

    private final String mUrlAddress = "https://api.example:4599/";
    /**
     * Path prefix; every request appends the customer key, then "&id=" and the device id.
     */
    private final String historyList = "History.php?api_key=";

    private RecyclerView mHistoryRecyclerView;
    private TextView mEmptyView;
    private Timer mTimer;
    private HistoryAdapter mAdapter;
    private UserPreferences mUserPreferences;

    private HttpHandler mHttpHandler;
    private String mApiKey;
    private String mCustomerApiKey;
    private String mDevice;
    private ConstraintLayout mHistoryLayout;

    /**
     * Scoped to this fragment through ViewModelProvider, so its histories outlive view and
     * configuration recreation, and onCreateView can skip a fetch on restore.
     */
    private HistoryViewModel modelHistory;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView reads both values from these arguments on a fresh start, and getArguments()
     * returns null for a fragment created without them.
     */
    public static HistoryFragment newInstance(String api_key, String device_id) {
        Bundle args = new Bundle();
        args.putString(ARG_API_KEY, api_key);
        args.putString(ARG_DEVICE_ID, device_id);
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserPreferences = new UserPreferences(getActivity());

        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        modelHistory = new ViewModelProvider(this).get(HistoryViewModel.class);

        // Handler() binds to the looper of the thread running onCreate, the main thread, and is
        // passed to HttpHandler.
        final Handler responseHandler = new Handler();

        mHttpHandler = new HttpHandler(responseHandler);
        mHttpHandler.setHistoryListener(new HttpHandler.HistoryListener() {
            @Override
            public void onHistoryHandler(String httpResponse, boolean isConnected) {

                if(isConnected) {
                    Log.i(TAG, "Connection " + httpResponse);

                    // The model parses the text into its histories before updateUI shows or
                    // refreshes them.
                    modelHistory.createHistory(httpResponse);

                    updateUI();

                } else {
                    mHistoryRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(R.string.no_connection);
                    mHttpHandler.clearQueue();
                }
            }
        });

        mHttpHandler.setEmptyHandlerListener(new HttpHandler.EmptyHandlerListener() {
            @Override
            public void onEmptyHandler(boolean isEmpty) {
                // The list is hidden in both cases; isEmpty only chooses between the no-history
                // and no-connection messages.
                mHistoryRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);

                if(isEmpty) {
                    // The adapter was built over this same list in updateUI, so clearing it in
                    // place empties the adapter too, and the notify call removes the rows.
                    if (modelHistory.getHistories() != null && modelHistory.getHistories().size() > 0) {
                        modelHistory.getHistories().clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    mEmptyView.setText(R.string.no_history);
                }else {
                    mEmptyView.setText(R.string.no_connection);
                    mHttpHandler.clearQueue();
                }
            }
        });

        // Started once per fragment instance, so one handler serves every view created before
        // onDestroy.
        mHttpHandler.start();
        mHttpHandler.getLooper();
        isTimer = true;
        Log.i(TAG, "Background thread started");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_history, container, false);

        mHistoryLayout = v.findViewById(R.id.historyLayout);

        mEmptyView = v.findViewById(R.id.empty_history);

        mHistoryRecyclerView = v.findViewById(R.id.history_recycler_view);
        mHistoryRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // A new LinearLayoutManager defaults to vertical, matching the list, so the dividers fall
        // between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(

                mHistoryRecyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation());

        mHistoryRecyclerView.addItemDecoration(dividerItemDecoration);

        // Restored state: histories still held by the ViewModel are shown without a request, and
        // the timer fetches again later.
        if(savedInstanceState != null) {
            mCustomerApiKey = savedInstanceState.getString(API_KEY);
            mDevice = savedInstanceState.getString(DEVICE);

            if(modelHistory.getHistories() != null) {
                updateUI();
            } else {
                if(isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress,
                            historyList + mCustomerApiKey + "&id=" + mDevice, 9);
                }
            }
        } else {
            // Fresh start: both values come from the arguments and a first fetch is queued at
            // once.
            mCustomerApiKey = getArguments().getString(ARG_API_KEY);
            mDevice = getArguments().getString(ARG_DEVICE_ID);
            mHttpHandler.queueHttp(mUrlAddress,
                    historyList + mCustomerApiKey + "&id=" + mDevice, 9);
        }

        // Every created view starts a timer; onPause, which comes before the view is destroyed,
        // cancels it.
        startUpdateMain();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs only after onPause has cancelled the timer, not after an onCreateView that
        // started one. It fetches at once and starts a fresh timer.
        if(!isTimer) {
            if(isAdded()) {
                Log.i(TAG, "onResume");
                mHttpHandler.queueHttp(mUrlAddress,
                        historyList + mCustomerApiKey + "&id=" + mDevice, 9);
            }
            startUpdateMain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // cancel stops later runs but lets a run in progress finish, and purge drops the cancelled
        // task. A cancelled Timer cannot be scheduled again, so startUpdateMain builds a new one.
        mTimer.cancel();
        mTimer.purge();
        isTimer = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the view is recreated from this state.
        outState.putString(API_KEY, mCustomerApiKey);
        outState.putString(DEVICE, mDevice);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the handler started in onCreate.
        mHttpHandler.quit();
    }

    private void startUpdateMain() {
        // The first run comes 60 s after start and then repeats every 60 s. The task runs on the
        // Timer's own thread. isTimer is set here, so the onResume after a view recreated from the
        // back stack starts no second timer.
        isTimer = true;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // isAdded skips the request once the fragment is no longer attached to its
                // activity.
                if(isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress,
                            historyList + mCustomerApiKey + "&id=" + mDevice, 9);
                }
            }
        }, 60 * 1000, 60 * 1000);
    }


    private void updateUI() {
        mHistoryRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        // The adapter keeps the list reference from the first call for each view, so a view
        // recreated while the fragment lives gets a new one. Later calls only notify, relying on
        // the model reusing that list.
        if (mAdapter == null || mHistoryRecyclerView.getAdapter() == null) {
            mAdapter = new HistoryAdapter(modelHistory.getHistories());
            mHistoryRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one History into a list_history row; its views are found once per holder and reused as
     * rows recycle.
     */
    private class HistoryHolder extends RecyclerView.ViewHolder {

        private LinearLayout mLinearLayout;
        private TextView mTime;
        private TextView mPeriod;
        private TextView mService;
        private TextView mJobDescription;

        public HistoryHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_history, parent, false));

            mLinearLayout = itemView.findViewById(R.id.linierHolder);
            mTime = itemView.findViewById(R.id.timeText);
            mPeriod = itemView.findViewById(R.id.hoursText);
            mService = itemView.findViewById(R.id.serviceText);
            mJobDescription = itemView.findViewById(R.id.jobText);
        }

        public void bind(final History history) {

            // The cast applies before the division, so the long is narrowed to int and then
            // divided with truncation: 7199 gives 1 hour and 3599 gives 0.
            int hour = (int) history.getRunningHours() / 3600;

            // Background, service and description are set on every bind, because a recycled holder
            // still shows the previous row's state.
            mLinearLayout.setBackgroundColor(history.isSelected() ? getResources().getColor(R.color.blue_502) : Color.TRANSPARENT);

            mTime.setText(history.getTime());
            // The plural form is chosen by hour, and hour is also the format argument, so 1 and 2
            // can read differently.
            mPeriod.setText(getResources().getQuantityString(R.plurals.running_hour, hour, hour));

            // Only null hides the view; an empty string still shows.
            if (history.getService() == null) {

                mService.setVisibility(View.GONE);
            } else {
                mService.setText(history.getService());
                mService.setVisibility(View.VISIBLE);
            }

            if (history.getJobDescription() == null) {
                mJobDescription.setVisibility(View.GONE);
            } else {
                // Html.fromHtml renders the description's markup as styled text.
                mJobDescription.setText(Html.fromHtml(history.getJobDescription()));
                mJobDescription.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Holds the list reference given by updateUI; getItemCount reads its size on each call, so
     * changes to that list show after a notify call.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

        private List<History> mHistories;

        public HistoryAdapter(List<History> histories) {
            mHistories = histories;
        }

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The holder inflates list_history into parent without attaching it, as RecyclerView
            // requires.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            return new HistoryHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {

            History history = mHistories.get(position);
            holder.bind(history);
        }

        @Override
        public int getItemCount() {
            return mHistories.size();
        }
    }
}
