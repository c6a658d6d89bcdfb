/*
 * Shows one customer's addresses in a list and lets the user choose the default address by
 * switching on a row. Requests go out through an HttpHandler started in onCreate. Its list
 * callback hands the JSON to the AddressViewModel, which updates its one list in place, and
 * updateUI then attaches or refreshes the adapter that reads that same list. A Timer repeats the
 * list request every minute while the fragment is resumed. The isTimer flag is set in onCreate and
 * startUpdateMain and cleared in onPause, and it decides whether onResume must fetch the list and
 * restart the timer. Switching a row changes the local list at once and sends the change; the
 * reply's callback refreshes the rows.
 */
package com.galtatia.acservice;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class AddressFragment extends Fragment {
    /**
     * Argument key for the customer key passed to newInstance; it is read only when the view is
     * created without saved state.
     */
    private static final String ARG_APIKEY = "apiKeyCustomer";
    /**
     * Saved-state key for mCustomerApiKey, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String CUSTOMER_APIKEY = "apiKey";
    private static final String CONNECTION = "connection";
    private static final String TAG = "AddressFragment";
    private static final String SELECTED = "selected";
    private UserPreferences mUserPreferences;
    private RecyclerView mAddressRecyclerView;
    /**
     * Customer whose addresses are shown; it is sent as api_customer on every request, next to the
     * logged-in user's mApiKey.
     */
    private String mCustomerApiKey;
    private HttpHandler mHttpHandler;
    private boolean mConnection;
    private Timer mTimer;
    /**
     * True while a refresh timer is scheduled, or is about to be by onCreateView; onResume
     * restarts the timer only when this is false.
     */
    private boolean isTimer;

    private AddressAdapter mAdapter;
    /**
     * Base address passed with each endpoint path to queueHttp.
     */
    private final String mUrlAddress = "https://esp8266.example:4599/";
    private String mGetAddressList;
    private String mSwitchDefault;
    private String mApiKey;
    /**
     * Both endpoint paths end in api_key=, so the user key is appended straight after them and
     * later parameters follow with &.
     */
    private final String addressList = "AddressCustomer.php?api_key=";
    private final String switchDefault = "SwitchCustomer.php?api_key=";
    private boolean holderSelected;
    private AddressViewModel modelProfile;
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();

    /**
     * The customer key goes into the arguments bundle, which the framework keeps when it recreates
     * the fragment, unlike a constructor parameter.
     */
    public static AddressFragment newInstance(String apiKeyCustomer) {
        Bundle args = new Bundle();
        args.putString(ARG_APIKEY, apiKeyCustomer);
        AddressFragment fragment = new AddressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged-in user's key is read once here and reused in every request URL.
        mUserPreferences = new UserPreferences(getActivity());
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // Scoped to this fragment, so the parsed list survives a configuration change and
        // onCreateView can redraw it without a request.
        modelProfile = new ViewModelProvider(this).get(AddressViewModel.class);
        // A no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread.
        Handler responseHandler = new Handler();
        mHttpHandler = new HttpHandler(responseHandler);
        mHttpHandler.setAddressListListener(new HttpHandler.AddressListListener() {
            @Override
            public void onAddressListHandler(String addressList, boolean connection) {
                // The ViewModel merges the JSON into its existing list before updateUI runs, so
                // the adapter sees the new rows when it is created or notified.
                modelProfile.createAddressList(addressList);
                updateUI(connection);
            }
        });

        mHttpHandler.setSwitchDefaultListener(new HttpHandler.SwitchDefaultListener() {
            @Override
            public void onSwitchDefaultHandler(String message, boolean updateUI) {
                if (updateUI) {
                    // Only this exact server text is swapped for the localized string; any other
                    // message is shown as received.
                    if (message.equals("Address default has been updated")) {
                        Toast.makeText(getActivity(), R.string.update_default, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    // updateUI is true here, so the rows are rebound and the new default's switch
                    // shows as checked and disabled.
                    updateUI(updateUI);
                } else {
                    // On failure the pending requests are dropped, and the default set locally by
                    // the click stays until the next list refresh overwrites it.
                    mHttpHandler.clearQueue();
                }
            }
        });
        // Started here, before onCreateView queues the first request.
        mHttpHandler.start();
        mHttpHandler.getLooper();
        // onCreateView starts the timer before the first onResume, so this flag keeps that
        // onResume from queueing a second request and a second timer.
        isTimer = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address, container, false);
        mAddressRecyclerView = view.findViewById(R.id.address_list_recycler_view);
        mAddressRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // A fresh LinearLayoutManager is vertical by default, which matches the list's
        // orientation.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mAddressRecyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        mAddressRecyclerView.addItemDecoration(dividerItemDecoration);

        // After recreation the saved customer key and connection flag are restored; the request is
        // repeated only when the ViewModel has no list yet, for example after process death.
        if (savedInstanceState != null) {
            mConnection = savedInstanceState.getBoolean(CONNECTION);
            mCustomerApiKey = savedInstanceState.getString(CUSTOMER_APIKEY);
            if (modelProfile.getAddressProfile() != null) {
                updateUI(mConnection);
            } else {
                if (isAdded()) {
                    // The path becomes the list endpoint, then mApiKey, then &api_customer= and
                    // the customer key; 11 is the tag every list request in this class uses.
                    mHttpHandler.queueHttp(mUrlAddress, addressList + mApiKey + "&api_customer=" + mCustomerApiKey, 11);
                }
            }
        } else {
            mConnection = false;
            // A fresh view takes the customer key from the arguments set by newInstance.
            mCustomerApiKey = getArguments().getString(ARG_APIKEY);
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, addressList + mApiKey + "&api_customer=" + mCustomerApiKey, 11);
            }
        }
        // Runs in both branches; the timer's first refresh comes a minute after the request just
        // queued.
        startUpdateMain();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // False only after onPause, so on return from a pause the list is fetched at once and a
        // new timer replaces the cancelled one.
        if (!isTimer) {
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, addressList + mApiKey + "&api_customer=" + mCustomerApiKey, 11);
            }
            startUpdateMain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Stops the pending refreshes, and purge removes the cancelled task from the timer's
        // queue; a cancelled Timer can't be rescheduled, so startUpdateMain builds a new one.
        mTimer.cancel();
        mTimer.purge();
        isTimer = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in the restore branch of onCreateView.
        outState.putBoolean(CONNECTION, mConnection);
        outState.putString(CUSTOMER_APIKEY, mCustomerApiKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the HttpHandler started in onCreate; the refresh timer was already cancelled in
        // onPause.
        mHttpHandler.quit();
    }

    // Refreshes the address list every minute
    private void startUpdateMain() {
        // Marks the timer as running, so an onResume after a recreated view doesn't start a second
        // one.
        isTimer = true;
        mTimer = new Timer();
        // Delay and period are both 60000 ms, so the first run comes one minute after scheduling
        // and then every minute after that.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread and may fire after the fragment is
                // detached, so isAdded guards the request.
                if (isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress, addressList + mApiKey + "&api_customer=" + mCustomerApiKey, 11);
                }
            }
        }, 60000, 60000);
    }

    /**
     * The adapter is created once per view and shares the model's list. Later refreshes only notify
     * it, since the list object is changed in place rather than replaced.
     */
    private void updateUI(boolean connection) {
        mConnection = connection;
        if (mConnection) {
            // The second check catches a new view whose RecyclerView has no adapter while mAdapter
            // is still set from an earlier view.
            if (mAdapter == null || mAddressRecyclerView.getAdapter() == null) {
                mAdapter = new AddressAdapter(modelProfile.getAddressProfile());
                mAddressRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // Without a connection the list is left as it is and pending requests are dropped.
            mHttpHandler.clearQueue();
        }
    }

    /**
     * Holds the views of one address row; they are looked up once per inflated row and refilled in
     * bind each time the row is recycled.
     */
    private class AddressHolder extends RecyclerView.ViewHolder {
        private TextView mAddressId;
        private TextView mCountry;
        private TextView mProvince;
        private TextView mDistrict;
        private TextView mSubDistrict;
        private TextView mAddress;
        private Switch mAddressSwitch;

        public AddressHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_address, parent, false));
            mAddressId = itemView.findViewById(R.id.addressIdTextView);
            mCountry = itemView.findViewById(R.id.countryTextView);
            mProvince = itemView.findViewById(R.id.provinceTextView);
            mDistrict = itemView.findViewById(R.id.districtTextView);
            mSubDistrict = itemView.findViewById(R.id.subDistrictTextView);
            mAddress = itemView.findViewById(R.id.addressTextView);
            mAddressSwitch = itemView.findViewById(R.id.addressSwitch);
        }

        public void bind(AddressProfile item, int position) {
            // The row number is position plus one, left-padded with zeros to two digits: position
            // 0 shows 01, position 11 shows 12, and position 99 shows 100 because leftPad never
            // truncates.
            mAddressId.setText(getString(R.string.address_id, StringUtils.leftPad(String.valueOf(position + 1), 2, "0")));
            mCountry.setText(item.getCountry());
            mProvince.setText(item.getProvince());
            mDistrict.setText(item.getDistrict());
            mSubDistrict.setText(item.getSubdistrict());
            // Without permission the street address is GONE, so it takes no space in the row.
            if (item.isAddressPermission()) {
                mAddress.setVisibility(View.VISIBLE);
                mAddress.setText(item.getAddress());
            } else {
                mAddress.setVisibility(View.GONE);
            }
            // The default row's switch is checked and disabled, so the default can change only by
            // switching on another row; every other row is unchecked and enabled, which also
            // resets recycled views.
            mAddressSwitch.setChecked(item.getAddressDefault().equals(item.getAddressId()));
            if (item.getAddressDefault().equals(item.getAddressId())) {
                mAddressSwitch.setEnabled(false);
            } else {
                mAddressSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Holds the model's own list object, not a copy, so in-place changes by the ViewModel show up
     * after notifyDataSetChanged.
     */
    private class AddressAdapter extends RecyclerView.Adapter<AddressHolder> {
        private List<AddressProfile> mAddressProfiles;

        public AddressAdapter(List<AddressProfile> addressProfiles) {
            mAddressProfiles = addressProfiles;
        }

        @Override
        public AddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new AddressHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressHolder holder, final int position) {
            final AddressProfile addressProfile = mAddressProfiles.get(position);
            holder.bind(addressProfile, position);
            // The listener is set on every bind because holders are reused, and it captures this
            // row's profile.
            holder.mAddressSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every item gets the clicked id as its default, because each item carries the
                    // same default id that bind compares against.
                    for (int count = 0; count < modelProfile.getAddressProfile().size(); count++) {
                        modelProfile.getAddressProfile().get(count).setAddressDefault(addressProfile.getAddressId());
                    }
                    // Adds &defaultAddress= and the clicked id to the customer query; the rows are
                    // not rebound until a reply calls updateUI.
                    mHttpHandler.queueHttp(mUrlAddress, switchDefault + mApiKey + "&api_customer=" + mCustomerApiKey + "&defaultAddress=" + addressProfile.getAddressId(), 12);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the current size of the shared list, which the ViewModel changes in place.
            return mAddressProfiles.size();
        }
    }
}
