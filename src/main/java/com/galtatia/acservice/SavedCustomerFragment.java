/*
 * Shows the signed-in user's saved customers in a list that refreshes from the server about once a
 * minute. onCreate reads the user's API key and builds an HttpHandler whose listener receives each
 * reply. onCreateView sets up the RecyclerView, then either reuses a list already kept in
 * SavedCustomerListViewModel or queues a first request, and starts a Timer that queues the same
 * request every 60 seconds. Replies are parsed into the view model's list, which the adapter reads
 * directly, so a refresh changes that same list object and only needs notifyDataSetChanged.
 * onPause stops the timer, onResume restarts it, and onDestroy quits the handler.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SavedCustomerFragment extends Fragment {

    /**
     * Http handler
     */
    private HttpHandler mHttpHandler;

    /**
     * Used only in onCreate, to read the stored user's API key.
     */
    private UserPreferences mUserPreferences;

    /**
     * Scoped to this fragment through ViewModelProvider, so the parsed list and the empty flag
     * survive a configuration change while the views are rebuilt.
     */
    private SavedCustomerListViewModel modelSavedCustomerList;

    private TextView mEmptyView;
    private RecyclerView mCustomerListRecyclerView;
    /**
     * Wraps the view model's own list rather than a copy, so changes the view model makes show up
     * after notifyDataSetChanged.
     */
    private SavedCustomerListAdapter mAdapter;

    private int mPosition;

    private static final String TAG = "SavedCustomerFragment";

    private Timer mTimer;
    /**
     * True while a polling Timer is expected to be running; onPause clears it so the next onResume
     * knows to queue a request and start a new timer.
     */
    private boolean isTimer;

    private final String mUrlAddress = "https://server.example:4599/";
    private final String savedCustomerList = "SavedCustomerList.php?api_key=";
    private final String optionPermission = "OptionPermission.php?api_key=";
    /**
     * Read once in onCreate and appended to every list request.
     */
    private String mApiKey;

    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();
    HttpParse httpParse = new HttpParse();

    public SavedCustomerFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPreferences = new UserPreferences(getActivity());
        // Read only here, so every request from this fragment instance uses the key that was
        // stored when it was created.
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        modelSavedCustomerList = new ViewModelProvider(this).get(SavedCustomerListViewModel.class);

        // A Handler made without arguments binds to the calling thread's Looper, which here is the
        // main thread, and it is handed to the HttpHandler.
        Handler responseHandler = new Handler();

        mHttpHandler = new HttpHandler(responseHandler);
        mHttpHandler.setCustomerListListener(new HttpHandler.CustomerListListener() {
            @Override
            public void onCustomerListHandler(String customerList, boolean listReceived) {
                if (listReceived) {
                    Log.i(TAG, "Customer list received");
                    if (customerList.equals("No Customer")) {
                        // The list is emptied in place rather than replaced, so the adapter, which
                        // holds the same list, ends up with zero rows; the checks skip this when
                        // there is no list yet or nothing to clear.
                        if (modelSavedCustomerList.getCustomerLists() != null && modelSavedCustomerList.getCustomerLists().size() > 0) {
                            modelSavedCustomerList.getCustomerLists().clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mCustomerListRecyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.no_customer);
                        // Saved so that a restored view shows the empty view instead of the list.
                        modelSavedCustomerList.setEmpty(true);
                    } else {

                        mCustomerListRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);

                        modelSavedCustomerList.createServiceList(customerList);
                        modelSavedCustomerList.setEmpty(false);
                        // A new adapter is needed when none exists yet, or when the RecyclerView
                        // comes from a rebuilt view that has no adapter; otherwise the existing
                        // adapter already points at the updated list.
                        if (mAdapter == null || mCustomerListRecyclerView.getAdapter() == null) {
                            mAdapter = new SavedCustomerListAdapter(modelSavedCustomerList.getCustomerLists());
                            mCustomerListRecyclerView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                    }

                } else {
                    // On failure the rows already held by the view model are kept but hidden
                    // behind the no-connection message.
                    mCustomerListRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(R.string.no_connection);
                    mHttpHandler.clearQueue();
                }

            }
        });

        // Started here, before onCreateView queues the first request.
        mHttpHandler.start();
        mHttpHandler.getLooper();
        Log.i(TAG, "Background thread started");

        // Set true so the first onResume after creation does not queue a second request, because
        // onCreateView has already queued one and started the timer.
        isTimer = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_customer, container, false);

        mEmptyView = view.findViewById(R.id.empty_service_list);
        mCustomerListRecyclerView = view.findViewById(R.id.customer_list_recycler_view);
        mCustomerListRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mCustomerListRecyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        mCustomerListRecyclerView.addItemDecoration(dividerItemDecoration);

        // After a restore the view model may already hold a list, which is shown without any
        // network call; with no saved state, or with no list yet, exactly one request is queued.
        if (savedInstanceState != null) {
            if (modelSavedCustomerList.getCustomerLists() != null) {
                if (!modelSavedCustomerList.isEmpty()) {
                    mCustomerListRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);

                    mAdapter = new SavedCustomerListAdapter(modelSavedCustomerList.getCustomerLists());
                    mCustomerListRecyclerView.setAdapter(mAdapter);

                } else {
                    mCustomerListRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // isAdded keeps a request from being queued while the fragment is not attached.
                if (isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress, savedCustomerList + mApiKey, 4);
                }
            }
        } else {
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, savedCustomerList + mApiKey, 4);
            }

        }

        // The timer's first tick comes 60 seconds later, so the request queued above is the only
        // one until then.
        startUpdateMain();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // isTimer is false only after onPause, so this branch runs on a return from the background
        // and not on the first resume; it fetches at once because the new timer waits a full
        // minute.
        if (!isTimer) {
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, savedCustomerList + mApiKey, 4);
            }
            startUpdateMain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // A cancelled java.util.Timer cannot be scheduled again, which is why startUpdateMain
        // always creates a new one; purge drops the cancelled task.
        mTimer.cancel();
        mTimer.purge();
        isTimer = false;

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the background handler; the Timer has already been cancelled in onPause, which
        // always runs before onDestroy.
        mHttpHandler.quit();
    }

    private void startUpdateMain() {
        // Marks the timer as running, so an onResume after a recreated view doesn't start a second
        // one.
        isTimer = true;
        mTimer = new Timer();
        TimerTask getService = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread, and only queues the request
                // with the handler.
                mHttpHandler.queueHttp(mUrlAddress, savedCustomerList + mApiKey, 4);
            }
        };

        // Delay and period are both 60,000 ms, so a timer started at t=0 fires at 60 s, 120 s, 180
        // s and so on.
        mTimer.schedule(getService, 60 * 1000, 60 * 1000);

    }


    /**
     * Row for one customer; bind fills the text fields and sets each action icon's enabled state
     * and tint from the customer's permission flags.
     */
    private class SavedCustomerListHolder extends RecyclerView.ViewHolder {

        private TextView mAliasName;
        private TextView mCountryData;
        private TextView mProvinceData;
        private TextView mDistrictData;
        private TextView mSubDistrictData;
        private TextView mAddress;

        private ImageView mLocation;
        private ImageView mDeviceList;
        private ImageView mAddressImage;
        private ImageView mMailImage;

        public SavedCustomerListHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.saved_customer, parent, false));
        }

        public void bind(SavedCustomerList savedCustomerList) {
            // Views are looked up on every bind; onBindViewHolder uses mLocation and the other
            // icons right afterwards, so for a new holder those fields are null until bind has
            // run.
            mAliasName = itemView.findViewById(R.id.aliasTextView);
            mCountryData = itemView.findViewById(R.id.countryTextView);
            mProvinceData = itemView.findViewById(R.id.provinceTextView);
            mDistrictData = itemView.findViewById(R.id.districtTextView);
            mSubDistrictData = itemView.findViewById(R.id.subDistrictTextView);
            mAddress = itemView.findViewById(R.id.addressTextView);
            mLocation = itemView.findViewById(R.id.locationImageView);
            mDeviceList = itemView.findViewById(R.id.deviceImageView);
            mAddressImage = itemView.findViewById(R.id.addressImageView);
            mMailImage = itemView.findViewById(R.id.mailImageView);

            mAliasName.setText(savedCustomerList.getAliasName());
            mCountryData.setText(savedCustomerList.getCountry());
            mProvinceData.setText(savedCustomerList.getProvince());
            mDistrictData.setText(savedCustomerList.getDistrict());
            mSubDistrictData.setText(savedCustomerList.getSubDistrict());

            // Without address permission the address line is hidden and the location icon is
            // disabled, so its click listener does not fire.
            if (savedCustomerList.isAddress()) {
                mAddress.setVisibility(View.VISIBLE);
                mAddress.setText(savedCustomerList.getAddressCustomer());
                mLocation.setImageDrawable(getResources().getDrawable(R.drawable.ic_location));
                mLocation.setEnabled(true);
            } else {
                mAddress.setVisibility(View.GONE);
                mLocation.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_disable));
                mLocation.setEnabled(false);
            }

            // The device and other-location icons follow the same rule: enabled with a blue tint
            // when allowed, disabled with a gray tint otherwise. bind never changes the mail
            // icon's enabled state.
            if (savedCustomerList.isDevice()) {
                mDeviceList.setEnabled(true);
                ImageViewCompat.setImageTintList(mDeviceList, ColorStateList.valueOf(getResources()
                        .getColor(R.color.blue_501)));
            } else {
                mDeviceList.setEnabled(false);
                ImageViewCompat.setImageTintList(mDeviceList, ColorStateList.valueOf(getResources()
                        .getColor(R.color.gray_400)));
            }

            if (savedCustomerList.isOtherLocations()) {
                mAddressImage.setEnabled(true);
                ImageViewCompat.setImageTintList(mAddressImage, ColorStateList.valueOf(getResources()
                        .getColor(R.color.blue_501)));
            } else {
                mAddressImage.setEnabled(false);
                ImageViewCompat.setImageTintList(mAddressImage, ColorStateList.valueOf(getResources()
                        .getColor(R.color.gray_400)));
            }

        }
    }


    /**
     * Reads rows straight from the list it was given, which is the same object the view model
     * updates.
     */
    private class SavedCustomerListAdapter extends RecyclerView.Adapter<SavedCustomerListHolder> {

        private List<SavedCustomerList> mSavedCustomerLists;

        public SavedCustomerListAdapter(List<SavedCustomerList> savedCustomerLists) {
            mSavedCustomerLists = savedCustomerLists;
        }

        @NonNull
        @Override
        public SavedCustomerListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new SavedCustomerListHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull SavedCustomerListHolder holder, int position) {
            SavedCustomerList savedCustomerList = mSavedCustomerLists.get(position);

            // bind must run before the listeners are set, because it assigns the icon fields they
            // use.
            holder.bind(savedCustomerList);

            // Listeners are set again on each bind, so each one captures the customer currently at
            // this position.
            holder.mLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The text query joins the address fields, e.g. address "12 Main Rd",
                    // sub-district "A", district "B", province "C" and country "D" give "12 Main
                    // Rd, A, B, C, D".
                    String geoString = savedCustomerList.getAddressCustomer() + ", " + savedCustomerList.getSubDistrict() + ", "
                            + savedCustomerList.getDistrict() + ", " + savedCustomerList.getProvince() + ", " +
                            savedCustomerList.getCountry();

                    Uri gmmIntentUri = null;
                    // A latitude above 90 or a longitude above 180 selects a plain text search;
                    // otherwise the map centres on the coordinates at zoom 16 with the address as
                    // the pin label, e.g. 13.75 and 100.5 give
                    // "geo:13.75,100.5?z=16&q=13.75,100.5(...)".
                    if (savedCustomerList.getLatitude() > 90.0 || savedCustomerList.getLongitude() > 180.0) {
                        gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(geoString));
                    } else {

                        gmmIntentUri = Uri.parse("geo:" + savedCustomerList.getLatitude() + "," + savedCustomerList.getLongitude() +
                                "?z=16&q=" + savedCustomerList.getLatitude() + "," + savedCustomerList.getLongitude() +
                                "(" + Uri.encode(geoString) + ")");

                    }

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Setting the package sends the intent only to Google Maps, so no app chooser
                    // is shown.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);

                }
            });

            holder.mDeviceList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each remaining action opens another screen keyed by this row's customer API
                    // key, not the logged-in user's key.
                    Intent intent = DeviceActivity.newIntent(getActivity(), savedCustomerList.getApiKey());
                    startActivity(intent);

                }
            });

            holder.mAddressImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = AddressActivity.newIntent(getActivity(), savedCustomerList.getApiKey());
                    startActivity(intent);

                }
            });

            holder.mMailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alias is passed along with the key.
                    Intent intent = ComposeMessageActivity.newIntent(getActivity(), savedCustomerList.getApiKey(), savedCustomerList.getAliasName());
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so any size change the view model makes must be followed by
            // notifyDataSetChanged.
            return mSavedCustomerLists.size();
        }
    }

}
