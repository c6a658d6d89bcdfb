/*
 * Shows a customer list fetched from a web service and narrows it with four cascading address
 * fields: country, province, district and sub-district. Replies come back through two listeners on
 * the background HttpHandler. Each reply is parsed into the view model's list and shown by
 * CustomerListAdapter, or replaced by an empty or no-connection message. Each field's text watcher
 * loads the next level's suggestions with an AsyncTask and queues a filter request for the deepest
 * matching field. Losing focus and a one-minute timer re-send that filter. The suggestion lists
 * are kept in CustomerListViewModel so they survive recreation, and every filter body is built
 * from one shared parameter map. onCreate must start the handler before onCreateView queues
 * requests. onPause cancels the timer, onResume restarts it, and onDestroy ends the handler.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Created through newInstance with a boolean that, together with each customer's blocked state,
 * decides whether the mail icon is active. The boolean is read from the arguments only on first
 * creation and is carried across recreation in the saved-state bundle.
 */
public class CustomerListFragment extends Fragment {

    private static final String TAG = "CustomerListFragment";
    /**
     * Key for the boolean in the arguments bundle written by newInstance.
     */
    private static final String ARG_PAYMENT = "payment";
    /**
     * Key for the same boolean in the saved-state bundle, which is separate from the arguments
     * key.
     */
    private static final String PAYMENT = "statusPayment";
    private UserPreferences mUserPreferences;
    private CustomerListViewModel modelCustomerList;
    /**
     * Replaced on every startUpdateMain call, because a cancelled Timer cannot be scheduled again;
     * onPause cancels whichever one is current.
     */
    private Timer mTimer;
    private RecyclerView mCustomerListRecyclerView;
    private TextView mEmptyView;
    /**
     * Can outlive the RecyclerView it was attached to, so the reply listeners also check whether
     * the current view has an adapter before reusing this one.
     */
    private CustomerListAdapter mAdapter;
    /**
     * Created once per fragment in onCreate and ended in onDestroy, so it survives view recreation
     * while the fragment stays alive.
     */
    private HttpHandler mHttpHandler;
    /**
     * Holds the form parameters of the next filter POST; the filter methods overwrite keys in it
     * and no method here removes any.
     */
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();
    /**
     * Each of these four adapters is rebuilt whenever its list object is replaced, since an
     * ArrayAdapter displays the list it was constructed with.
     */
    ArrayAdapter<String> adapterCountry;
    ArrayAdapter<String> adapterProvince;
    ArrayAdapter<String> adapterDistrict;
    ArrayAdapter<String> adapterSubDistrict;
    /**
     * Read once in onCreate and appended both to the customer-list query and to each filter body
     * as api_key.
     */
    private String mApiKey;
    /**
     * True while a refresh timer is scheduled and false after onPause; onResume uses it to decide
     * whether to fetch and restart.
     */
    private boolean isTimer;
    /**
     * Holds the connection flag of the last handler reply; the list tasks each declare their own
     * field of this name, which hides this one inside them.
     */
    private boolean mConnection;
    private boolean isPayment;
    private final String mUrlAddress = "https://service-host.example:4599/";
    /**
     * The api key is appended directly to this query prefix without URL-encoding.
     */
    private final String customerList = "CustomerList.php?api_key=";
    /**
     * These four paths are appended to mUrlAddress and receive a form-encoded body built by
     * getPostDataString.
     */
    private final String findCountry = "FindCountryCustomer.php";
    private final String findProvince = "FindProvinceCustomer.php";
    private final String findDistrict = "FindDistrictCustomer.php";
    private final String findSubDistrict = "FindSubDistrictCustomer.php";
    private final String statusOption = "StatusOption?api_key=" + ".php";
    /**
     * Shared by all four list tasks, which each read its isRequestUrl straight after their own
     * updateRequest call; AsyncTask.execute runs tasks one at a time on its serial executor, so
     * that flag belongs to the call just made.
     */
    HttpParse httpParse = new HttpParse();
    /**
     * Raw response text of the last list request at each level, written on the task's background
     * thread.
     */
    private String mCountryList;
    private String mProvinceList;
    private String mDistrictList;
    private String mSubDistrictList;
    /**
     * countryList is created in onCreate, but the lower three stay null until their first
     * successful fetch or until they are restored from the view model.
     */
    private List<String> countryList;
    private List<String> provinceList;
    private List<String> districtList;
    private List<String> subDistrictList;
    private AutoCompleteTextView mCountry;
    private AutoCompleteTextView mProvince;
    private AutoCompleteTextView mDistrict;
    private AutoCompleteTextView mSubDistrict;

    /**
     * The flag is stored under ARG_PAYMENT, and onCreate reads it from there only when no saved
     * state exists, so the fragment has to be created through this method.
     */
    public static CustomerListFragment newInstance(boolean payment) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_PAYMENT, payment);
        final CustomerListFragment fragment = new CustomerListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The system recreates fragments through this constructor, so any starting data must travel in
     * the arguments, as newInstance does.
     */
    public CustomerListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logged-in user's key is read once here; every later request in this fragment uses
        // this copy.
        mUserPreferences = new UserPreferences(getActivity());
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // start alarm service for email check
        if (!MailService.isServiceAlarmOn(getActivity())) {
            MailService.setServiceAlarm(getActivity(), true);
        }

        // The view model is scoped to this fragment and survives configuration changes, which is
        // why restored instances take their lists from it instead of fetching again.
        modelCustomerList = new ViewModelProvider(this).get(CustomerListViewModel.class);

        // start background thread
        Handler responseHandler = new Handler();
        // The Handler is built with no looper argument, so it binds to the looper of the thread
        // running onCreate; replies posted through it therefore reach the listeners on that
        // thread, where views can be touched.
        mHttpHandler = new HttpHandler(responseHandler);
        // Handles replies to the unfiltered customer-list request, showing either the list, the
        // empty message or the no-connection message.
        mHttpHandler.setCustomerListListener(new HttpHandler.CustomerListListener() {
            @Override
            public void onCustomerListHandler(String response, boolean connection) {
                // Stored on failure as well, so mConnection always holds the flag of the latest
                // reply from either listener.
                mConnection = connection;
                if (connection) {

                    Log.i(TAG, "Customer " + response);

                    // Only the exact text "No Customer" counts as an empty result; any other
                    // successful reply goes to createServiceList as list data.
                    if (response.equals("No Customer")) {
                        // The list is cleared in place rather than replaced, so an adapter that
                        // already holds this list object shows no rows after the notify.
                        if (modelCustomerList.getCustomerLists() != null && modelCustomerList.getCustomerLists().size() > 0) {
                            modelCustomerList.getCustomerLists().clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mCustomerListRecyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.no_customer);
                        // Recording emptiness lets onCreateView, after recreation, choose the
                        // empty view without making a request.
                        modelCustomerList.setEmpty(true);

                    } else {

                        mCustomerListRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);

                        modelCustomerList.createServiceList(response);
                        modelCustomerList.setEmpty(false);

                        // The adapter is created on the first non-empty response for each view.
                        // Later responses reuse it and rely on createServiceList filling the list
                        // the adapter already references.
                        if (mAdapter == null || mCustomerListRecyclerView.getAdapter() == null) {
                            mAdapter = new CustomerListAdapter(modelCustomerList.getCustomerLists());
                            mCustomerListRecyclerView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                    }

                } else {

                    // On a failed reply the list is hidden and the handler's queue is cleared, so
                    // the next request in this class starts from an empty queue.
                    mCustomerListRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(R.string.no_connection);
                    mHttpHandler.clearQueue();

                }
            }
        });

        // Handles replies to the four filter endpoints in the same way onCreate handles the
        // unfiltered list, so a change to how replies are shown usually has to be made in both
        // listeners.
        mHttpHandler.setFindAreaListener(new HttpHandler.FindAreaListener() {
            @Override
            public void onFindAreaHandler(String response, boolean connection) {
                mConnection = connection;
                // Logs before the connection check, so failed replies are logged too.
                Log.i(TAG, response);
                if (connection) {

                    if (response.equals("No Customer")) {
                        if (modelCustomerList.getCustomerLists() != null && modelCustomerList.getCustomerLists().size() > 0) {
                            modelCustomerList.getCustomerLists().clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mCustomerListRecyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.no_customer);
                        modelCustomerList.setEmpty(true);

                    } else {

                        mCustomerListRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);

                        modelCustomerList.createServiceList(response);
                        modelCustomerList.setEmpty(false);

                        if (mAdapter == null || mCustomerListRecyclerView.getAdapter() == null) {
                            mAdapter = new CustomerListAdapter(modelCustomerList.getCustomerLists());
                            mCustomerListRecyclerView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                    }

                } else {

                    mCustomerListRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(R.string.no_connection);
                    mHttpHandler.clearQueue();

                }
            }
        });

        // Started here, before onCreateView or onResume can call queueHttp.
        mHttpHandler.start();
        mHttpHandler.getLooper();
        Log.i(TAG, "Background thread started");

        // Set before the first onResume so that onResume does not fetch again or start a second
        // timer next to the one onCreateView starts.
        isTimer = true;

        // On recreation the suggestion lists come from the view model rather than from the
        // network.
        if (savedInstanceState != null) {

            Log.i(TAG, "savedInstanceState");

            // Each new ArrayList is immediately replaced by the view model's list, which can be
            // null for a level that was never fetched; the text watchers null-check the lower
            // three lists for that reason.
            countryList = new ArrayList<>();
            countryList = modelCustomerList.getCountryList();
            // The adapter is only built here; it is attached in onCreateView, once mCountry
            // exists.
            adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countryList);
            provinceList = new ArrayList<>();
            provinceList = modelCustomerList.getProvinceList();
            districtList = new ArrayList<>();
            districtList = modelCustomerList.getDistrictList();
            subDistrictList = new ArrayList<>();
            subDistrictList = modelCustomerList.getSubDistrictList();
            // Taken from the saved bundle because the arguments are only read on first creation.
            isPayment = savedInstanceState.getBoolean(PAYMENT);

        } else {

            // getArguments is only set by newInstance, so this line depends on the fragment having
            // been created through it.
            isPayment = getArguments().getBoolean(ARG_PAYMENT);
            mConnection = false;
            // Created empty before the task starts, so the country watcher loops over an empty
            // list until the reply arrives and CountryListClass appends into this same object.
            countryList = new ArrayList<>();
            CountryListFunction();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_customer_list, container, false);

        // The four fields must be found before any listener is added, because every watcher reads
        // the other fields.
        mCountry = view.findViewById(R.id.countryText);
        mProvince = view.findViewById(R.id.provinceText);
        mDistrict = view.findViewById(R.id.districtText);
        mSubDistrict = view.findViewById(R.id.subDistrictText);

        // Keeps the country field upper-case, clears and disables the lower fields when it is
        // emptied, and loads provinces and sends a country filter when its text matches a known
        // country.
        mCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // setText calls this watcher again from inside itself; the nested pass sees
                // upper-case text and skips this block, so the nesting stops after one level, but
                // the outer pass then finishes as well, and the rest of the method runs twice for
                // a lower-case edit.
                String text = s.toString();
                if (!text.equals(text.toUpperCase())) {
                    mCountry.setText(text.toUpperCase());
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start.
                    mCountry.setSelection(mCountry.getText().length());
                }

                // An empty country empties and disables all three lower fields and clears their
                // lists in place, storing them back in the view model.
                if (TextUtils.isEmpty(mCountry.getText().toString())) {
                    mProvince.getText().clear();
                    mProvince.setEnabled(false);
                    if (provinceList != null) {
                        provinceList.clear();
                        modelCustomerList.setProvinceList(provinceList);
                    }
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);
                    if (districtList != null) {
                        districtList.clear();
                        modelCustomerList.setDistrictList(districtList);
                    }
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelCustomerList.setSubDistrictList(subDistrictList);
                    }
                    // The focus check means text changed while the field is not focused, such as
                    // text restored into the view, does not queue a request; clearing the country
                    // while typing reloads the unfiltered list.
                    if (mCountry.hasFocus()) {
                        mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
                    }
                } else {
                    mProvince.setEnabled(true);
                }

                // Matching is exact against the upper-cased entries: an entry "Norway" matches the
                // typed "NORWAY", but "NORW" matches nothing and leads to the empty province list
                // below.
                if (!TextUtils.isEmpty(mCountry.getText().toString())) {

                    boolean isFind = false;

                    for (int i = 0; i < countryList.size(); i++) {

                        if (mCountry.getText().toString().equals(countryList.get(i).toUpperCase())) {

                            isFind = true;
                            // fill province list
                            ProvinceListFunction(mCountry.getText().toString());
                            if (mCountry.hasFocus()) {
                                // FIND COUNTRY
                                FindCountryFunction(mCountry.getText().toString());
                            }

                            break;
                        }
                    }

                    // With no match, a new empty province list and adapter take the place of the
                    // suggestions from an earlier country; the province field itself stays enabled
                    // because the country text is not empty.
                    if (!isFind) {

                        provinceList = new ArrayList<>();
                        modelCustomerList.setProvinceList(provinceList);
                        adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, provinceList);
                        mProvince.setAdapter(adapterProvince);

                    }
                }
            }
        });

        // Leaving the country field re-sends the country filter, even for text that matches no
        // country, or the unfiltered list when the field is empty.
        mCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "Country focus loosed");
                    if (!TextUtils.isEmpty(mCountry.getText().toString())) {
                        FindCountryFunction(mCountry.getText().toString());
                    } else {
                        mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
                    }
                } else {
                    Log.i(TAG, "Country focused");
                }
            }
        });

        // Works like the country watcher one level down; emptying the province widens the result
        // back to the country filter instead of the full list.
        mProvince.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();
                if (!text.equals(text.toUpperCase())) {
                    mProvince.setText(text.toUpperCase());
                    mProvince.setSelection(mProvince.getText().length());
                }

                if (TextUtils.isEmpty(mProvince.getText().toString())) {
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);
                    if (districtList != null) {
                        districtList.clear();
                        modelCustomerList.setDistrictList(districtList);
                    }
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelCustomerList.setSubDistrictList(subDistrictList);
                    }
                    if (mProvince.hasFocus()) {
                        // FIND COUNTRY
                        FindCountryFunction(mCountry.getText().toString());
                    }
                } else {
                    mDistrict.setEnabled(true);
                }

                if (!TextUtils.isEmpty(mProvince.getText().toString())) {

                    boolean isFind = false;

                    // The list is null before its first reply, and still null if that request failed.
                    if (provinceList != null && !provinceList.isEmpty()) {

                        if (provinceList.size() > 0) {

                            // The loop stops at the first entry whose upper-case form equals the
                            // text, so at most one district load and one province filter start per
                            // pass.
                            for (int i = 0; i < provinceList.size(); i++) {

                                if (mProvince.getText().toString().equals(provinceList.get(i).toUpperCase())) {

                                    isFind = true;
                                    // fill district list
                                    DistrictListFunction(mProvince.getText().toString());
                                    if (mProvince.hasFocus()) {
                                        // FIND PROVINCE
                                        FindProvinceFunction(mCountry.getText().toString(), mProvince.getText().toString());
                                    }

                                    break;
                                }

                            }
                        }
                    }

                    // With no match, a new empty district list and adapter take the place of the
                    // previous province's suggestions.
                    if (!isFind) {

                        districtList = new ArrayList<>();
                        modelCustomerList.setDistrictList(districtList);
                        adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, districtList);
                        mDistrict.setAdapter(adapterDistrict);

                    }

                }
            }
        });

        // Leaving the province field sends the province filter, or the country filter when the
        // province is empty.
        mProvince.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "Province focus loosed");
                    if (!TextUtils.isEmpty(mProvince.getText().toString())) {
                        FindProvinceFunction(mCountry.getText().toString(), mProvince.getText().toString());
                    } else {
                        FindCountryFunction(mCountry.getText().toString());
                    }
                } else {
                    Log.i(TAG, "Province focused");
                }
            }
        });

        // Works like the province watcher one level down; emptying the district widens the result
        // back to the province filter.
        mDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();
                if (!text.equals(text.toUpperCase())) {
                    mDistrict.setText(text.toUpperCase());
                    mDistrict.setSelection(mDistrict.getText().length());
                }

                if (TextUtils.isEmpty(mDistrict.getText().toString())) {
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelCustomerList.setSubDistrictList(subDistrictList);
                    }
                    if (mDistrict.hasFocus()) {
                        // FIND PROVINCE
                        FindProvinceFunction(mCountry.getText().toString(), mProvince.getText().toString());
                    }
                } else {
                    mSubDistrict.setEnabled(true);
                }

                if (!TextUtils.isEmpty(mDistrict.getText().toString())) {

                    boolean isFind = false;

                    // The null check covers the time before the first district reply and after a
                    // failed one.
                    if (districtList != null && !districtList.isEmpty()) {

                        for (int i = 0; i < districtList.size(); i++) {

                            if (mDistrict.getText().toString().equals(districtList.get(i).toUpperCase())) {

                                isFind = true;
                                // fill sub-district list
                                SubDistrictListFunction(mDistrict.getText().toString());
                                if (mDistrict.hasFocus()) {
                                    // FIND DISTRICT
                                    FindDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString());
                                }

                                break;

                            }

                        }
                    }

                    // With no match, a new empty sub-district list and adapter take the place of
                    // the previous district's suggestions.
                    if (!isFind) {

                        subDistrictList = new ArrayList<>();
                        modelCustomerList.setSubDistrictList(subDistrictList);
                        adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subDistrictList);
                        mSubDistrict.setAdapter(adapterSubDistrict);

                    }

                }
            }
        });

        // Leaving the district field sends the district filter, or the province filter when the
        // district is empty.
        mDistrict.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "District focus loosed");
                    if (!TextUtils.isEmpty(mDistrict.getText().toString())) {
                        FindDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString());
                    } else {
                        FindProvinceFunction(mCountry.getText().toString(), mProvince.getText().toString());
                    }
                } else {
                    Log.i(TAG, "District focused");
                }
            }
        });

        // The deepest level has no further list to load and no field to disable; it only sends
        // filters.
        mSubDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.equals(text.toUpperCase())) {
                    mSubDistrict.setText(text.toUpperCase());
                    mSubDistrict.setSelection(mSubDistrict.getText().length());
                }

                if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {

                    // The null test sits in the loop condition because the list is null until the
                    // first sub-district reply; there is no break, so two entries that are equal
                    // once upper-cased, such as "Ab" and "AB", each queue a request for the text
                    // "AB".
                    for (int i = 0; subDistrictList != null && i < subDistrictList.size(); i++) {

                        if (mSubDistrict.getText().toString().equals(subDistrictList.get(i).toUpperCase())) {
                            if (mSubDistrict.hasFocus()) {
                                // FIND SUB DISTRICT
                                FindSubDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString(), mSubDistrict.getText().toString());
                            }
                        }

                    }
                } else {
                    // Emptying the sub-district while typing widens the result back to the
                    // district filter.
                    if (mSubDistrict.hasFocus()) {
                        // FIND DISTRICT
                        FindDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString());
                    }
                }
            }
        });

        // Leaving the sub-district field sends the sub-district filter, or the district filter
        // when it is empty.
        mSubDistrict.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "SubDistrict focus loosed");
                    if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {
                        FindSubDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString(), mSubDistrict.getText().toString());
                    } else {
                        FindDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString());
                    }
                } else {
                    Log.i(TAG, "SubDistrict focused");
                }
            }
        });

        mEmptyView = view.findViewById(R.id.empty_service_list);

        mCustomerListRecyclerView = view.findViewById(R.id.customer_list_recycler_view);
        mCustomerListRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The throwaway LinearLayoutManager has the default vertical orientation, which matches
        // the vertical layout manager set just above.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mCustomerListRecyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        mCustomerListRecyclerView.addItemDecoration(dividerItemDecoration);

        // On recreation an existing list in the view model is shown without a request; a request
        // is made only when the model has no list.
        if (savedInstanceState != null) {

            if (modelCustomerList.getCustomerLists() != null) {

                if (!modelCustomerList.isEmpty()) {

                    mCustomerListRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    // The new RecyclerView has no adapter yet, so one is created over the model's
                    // list; later replies then take the notify branch in the listeners.
                    mAdapter = new CustomerListAdapter(modelCustomerList.getCustomerLists());
                    mCustomerListRecyclerView.setAdapter(mAdapter);

                } else {
                    mCustomerListRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // isAdded guards the request; with a null model list there is nothing to show
                // until the reply arrives.
                if (isAdded()) {
                    mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
                }
            }
            // Attaches the country adapter that onCreate built from the restored list.
            mCountry.setAdapter(adapterCountry);

        } else {
            // On first creation the full list is requested at once, because the timer's first run
            // comes a minute later.
            if (isAdded()) {
                mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
            }
        }

        // refresh the customer list every minute
        startUpdateMain();

        return view;
    }

    /**
     * isTimer is false only after onPause, so this branch runs on a return to the screen, not on
     * the first resume after creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (!isTimer) {
            if (isAdded()) {
                // The immediate request is always the unfiltered list, whatever the fields hold;
                // the filter for the deepest filled field is applied by the timer's first run a
                // minute later.
                mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
            }
            startUpdateMain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // cancel stops further runs and purge drops the cancelled task from the timer's queue; the
        // cancelled Timer cannot be reused, which is why startUpdateMain creates a new one.
        mTimer.cancel();
        mTimer.purge();
        isTimer = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the flag without reading the arguments.
        outState.putBoolean(PAYMENT, isPayment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the background thread created in onCreate; no requests can be queued after this.
        mHttpHandler.quit();
    }

    /** START TIMER TASK **/
    private void startUpdateMain() {
        // Marks the timer as running, so an onResume after a recreated view doesn't start a second
        // one.
        isTimer = true;
        // A fresh Timer is needed on each call because the previous one was cancelled in onPause.
        mTimer = new Timer();
        // The first run comes after 60000 ms and then every 60000 ms, on the Timer's own thread
        // rather than the main thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Only the deepest filled field decides the request: with country and province
                // filled and district empty, the province filter is sent, and with every field
                // empty the unfiltered list is requested.
                if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {

                    // FIND SUB DISTRICT
                    FindSubDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString(), mSubDistrict.getText().toString());

                } else if (!TextUtils.isEmpty(mDistrict.getText().toString())) {

                    // FIND DISTRICT
                    FindDistrictFunction(mCountry.getText().toString(), mProvince.getText().toString(), mDistrict.getText().toString());

                } else if (!TextUtils.isEmpty(mProvince.getText().toString())) {

                    // FIND PROVINCE
                    FindProvinceFunction(mCountry.getText().toString(), mProvince.getText().toString());

                } else if (!TextUtils.isEmpty(mCountry.getText().toString())) {

                    // FIND COUNTRY
                    FindCountryFunction(mCountry.getText().toString());

                } else {

                    mHttpHandler.queueHttp(mUrlAddress, customerList + mApiKey, 4);
                }

            }
        }, 60000, 60000);
    }

    /**
     * Fetches the country names once per fragment creation; it is started only from onCreate when
     * there is no saved state.
     */
    class CountryListClass extends AsyncTask<Void, Void, String> {
        private boolean mConnection;

        @Override
        protected String doInBackground(Void... voids) {

            // The relative path comes first, then the base address, then the method.
            mCountryList = httpParse.updateRequest("CountryList.php", mUrlAddress, "GET");
            // Each list task keeps its own mConnection, so neither the HttpHandler callbacks nor
            // another list task decide whether onPostExecute parses this result.
            mConnection = httpParse.isRequestUrl;
            Log.i(TAG, mCountryList);

            return mCountryList;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // On a failed request countryList is left as it was, which is empty on first creation,
            // so no country text can match.
            if (mConnection) {
                Log.i(TAG, "Country " + s);
                try {
                    // Expects a JSON array of strings; if parsing fails the error is logged and no
                    // adapter is attached.
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries are appended to the existing object, which is the same list the
                        // country watcher loops over.
                        countryList.add(jsonArray.getString(i));
                    }
                    // Stored so that a recreated fragment restores the suggestions without
                    // fetching them again.
                    modelCustomerList.setCountryList(countryList);
                    adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countryList);
                    mCountry.setAdapter(adapterCountry);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }

        }
    }

    /** COUNTRY LIST FUNCTION **/
    private void CountryListFunction() {
        CountryListClass countryListClass = new CountryListClass();
        countryListClass.execute();
    }

    /** PROVINCE LIST FUNCTION **/
    private void ProvinceListFunction(String country) {
        ProvinceListClass provinceListClass = new ProvinceListClass();
        provinceListClass.execute(country);
    }

    /**
     * Loads the provinces of one country and, if the province field holds text that is not among
     * them, clears that field and the two below it.
     */
    class ProvinceListClass extends AsyncTask<String, Void, String> {
        private boolean mConnection;

        @Override
        protected String doInBackground(String... strings) {

            // The country is encoded into the query string, so a name with a space stays one value.
            mProvinceList = httpParse.updateRequest("ProvinceList.php?country=" + Uri.encode(strings[0]), mUrlAddress, "GET");
            // Read right after this task's own request, for the reason given at httpParse.
            mConnection = httpParse.isRequestUrl;
            Log.i(TAG, mProvinceList);

            return mProvinceList;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (mConnection) {
                // A new list object is assigned rather than clearing the old one, so the adapter
                // built further down is the only one showing these entries.
                provinceList = new ArrayList<>();
                // The province field can already hold text, for example from a restore or from
                // typing before this reply, and that text is checked against the new list.
                boolean isEdit = !TextUtils.isEmpty(mProvince.getText().toString());
                boolean isReset = true;
                Log.i(TAG, "Province " + s);
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        provinceList.add(jsonArray.getString(i));
                        if (isEdit) {
                            if (mProvince.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                isReset = false;
                            }
                        }
                    }
                    // When the country changes from A to B while the province still reads a
                    // province of A, that province is missing from B's list, so the province,
                    // district and sub-district fields are cleared; clearing the province also
                    // runs its watcher.
                    if (isEdit && isReset) {
                        mProvince.getText().clear();
                        mDistrict.getText().clear();
                        mDistrict.setEnabled(false);
                        mSubDistrict.getText().clear();
                        mSubDistrict.setEnabled(false);
                    }
                    modelCustomerList.setProvinceList(provinceList);
                    adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, provinceList);
                    mProvince.setAdapter(adapterProvince);

                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
    }

    /** DISTRICT LIST FUNCTION **/
    private void DistrictListFunction(String province) {
        DistrictListClass districtListClass = new DistrictListClass();
        districtListClass.execute(province);
    }

    /**
     * Loads the districts of one province and, if the district field holds text that is not among
     * them, clears that field and the sub-district field.
     */
    class DistrictListClass extends AsyncTask<String, Void, String> {
        private boolean mConnection;

        @Override
        protected String doInBackground(String... strings) {

            mDistrictList = httpParse.updateRequest("DistrictList.php?province=" + Uri.encode(strings[0]), mUrlAddress, "GET");
            // Read right after this task's own request, for the reason given at httpParse.
            mConnection = httpParse.isRequestUrl;
            Log.i(TAG, mDistrictList);

            return mDistrictList;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (mConnection) {
                // A new object takes the place of the old list rather than being cleared into it.
                districtList = new ArrayList<>();
                boolean isEdit = !TextUtils.isEmpty(mDistrict.getText().toString());
                boolean isReset = true;
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        districtList.add(jsonArray.getString(i));
                        if (isEdit) {
                            if (mDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                isReset = false;
                            }
                        }
                    }
                    // A district that is missing from the new province's list is cleared, together
                    // with the sub-district, whose field is then disabled.
                    if (isEdit && isReset) {
                        mDistrict.getText().clear();
                        mSubDistrict.getText().clear();
                        mSubDistrict.setEnabled(false);
                    }
                    modelCustomerList.setDistrictList(districtList);
                    adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, districtList);
                    mDistrict.setAdapter(adapterDistrict);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }

        }
    }

    /** SUB DISTRICT LIST FUNCTION **/
    private void SubDistrictListFunction(String district) {
        SubDistrictListClass subDistrictListClass = new SubDistrictListClass();
        subDistrictListClass.execute(district);
    }

    /**
     * Loads the sub-districts of one district and clears the sub-district field if its text is not
     * among them.
     */
    class SubDistrictListClass extends AsyncTask<String, Void, String> {
        private boolean mConnection;

        @Override
        protected String doInBackground(String... strings) {
            mSubDistrictList = httpParse.updateRequest("SubDistrictList.php?district=" + Uri.encode(strings[0]), mUrlAddress, "GET");
            // Read right after this task's own request, for the reason given at httpParse.
            mConnection = httpParse.isRequestUrl;
            Log.i(TAG, mSubDistrictList);

            return mSubDistrictList;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (mConnection) {

                subDistrictList = new ArrayList<>();
                boolean isEdit = !TextUtils.isEmpty(mSubDistrict.getText().toString());
                boolean isReset = true;
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        subDistrictList.add(jsonArray.getString(i));
                        if (isEdit) {
                            if (mSubDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                isReset = false;
                            }
                        }
                    }
                    // Only the sub-district field itself is cleared, since there is no level below
                    // it.
                    if (isEdit && isReset) {
                        mSubDistrict.getText().clear();
                    }
                    modelCustomerList.setSubDistrictList(subDistrictList);
                    adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subDistrictList);
                    mSubDistrict.setAdapter(adapterSubDistrict);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }

        }
    }

    /** FIND COUNTRY HTTP FILTER **/
    private synchronized void FindCountryFunction(String country) {

        // mHashMap is one shared, insertion-ordered map, so keys keep the order of their first
        // insertion across calls. Keys written by an earlier, deeper filter are still present when
        // a shallower filter is built. The refresh timer calls these filters from its own thread,
        // so each one builds its request under the fragment's lock.
        mHashMap.put("country", country);
        // A put on an existing key keeps that key's earlier position in the map and only replaces
        // its value.
        mHashMap.put("api_key", mApiKey);

        try {
            // After a sub-district filter, this body still carries the province, district and
            // subdistrict values from it, with only country and api_key updated; the full endpoint
            // URL is passed here as one string, whereas the customer-list request passes the base
            // and the path separately.
            mHttpHandler.queueHttp(mUrlAddress + findCountry, getPostDataString(mHashMap), 14);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /** FIND PROVINCE HTTP FILTER **/
    private synchronized void FindProvinceFunction(String country, String province) {

        mHashMap.put("country", country);
        mHashMap.put("province", province);
        mHashMap.put("api_key", mApiKey);

        try {
            mHttpHandler.queueHttp(mUrlAddress + findProvince, getPostDataString(mHashMap), 14);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /** FIND DISTRICT HTTP FILTER **/
    private synchronized void FindDistrictFunction(String country, String province, String district) {

        mHashMap.put("country", country);
        mHashMap.put("province", province);
        mHashMap.put("district", district);
        mHashMap.put("api_key", mApiKey);

        try {
            mHttpHandler.queueHttp(mUrlAddress + findDistrict, getPostDataString(mHashMap), 14);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /** FIND SUB DISTRICT HTTP FILTER **/
    private synchronized void FindSubDistrictFunction(String country, String province, String district, String subDistrict) {

        mHashMap.put("country", country);
        mHashMap.put("province", province);
        mHashMap.put("district", district);
        mHashMap.put("subdistrict", subDistrict);
        mHashMap.put("api_key", mApiKey);

        try {
            mHttpHandler.queueHttp(mUrlAddress + findSubDistrict, getPostDataString(mHashMap), 14);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /** STATUS OPTION PARAMETERS **/
    private void StatusOptionFunction(String apiKeyService, boolean isSwitch) {

        mHashMap.put("api_key_service", apiKeyService);
        mHashMap.put("saved", String.valueOf(isSwitch));
        mHashMap.put("api_key", mApiKey);

    }

    /** BUILD URL-ENCODED POST DATA **/
    private String getPostDataString(LinkedHashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // The flag puts the separator only between pairs, so there is no leading or trailing "&".
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /** HOLDER CLASS **/
    private class CustomerListHolder extends RecyclerView.ViewHolder {

        private TextView mAliasName;
        private TextView mCountryData;
        private TextView mProvinceData;
        private TextView mDistrictData;
        private TextView mSubDistrictData;
        private ImageView mMailImage;

        public CustomerListHolder(LayoutInflater inflater, ViewGroup parent) {

            // Inflated without attaching to the parent, because RecyclerView attaches the row
            // itself.
            super(inflater.inflate(R.layout.list_customer, parent, false));

        }

        /**
         * Looks up the row's views on every bind before filling them; onBindViewHolder reads
         * mMailImage, so it has to call bind first.
         */
        public void bind(CustomerList customer) {

            mAliasName = itemView.findViewById(R.id.aliasTextView);
            mCountryData = itemView.findViewById(R.id.countryTextView);
            mProvinceData = itemView.findViewById(R.id.provinceTextView);
            mDistrictData = itemView.findViewById(R.id.districtTextView);
            mSubDistrictData = itemView.findViewById(R.id.subDistrictTextView);
            mMailImage = itemView.findViewById(R.id.mailImageView);

            mAliasName.setText(customer.getAliasName());
            mCountryData.setText(customer.getCountry());
            mProvinceData.setText(customer.getProvince());
            mDistrictData.setText(customer.getDistrict());
            mSubDistrictData.setText(customer.getSubDistrict());
            // The icon is active only when the customer is not blocked and the fragment's flag is
            // set; a disabled view does not fire the click listener set in onBindViewHolder.
            if (!customer.isBlocked() && isPayment) {
                mMailImage.setEnabled(true);
                ImageViewCompat.setImageTintList(mMailImage, ColorStateList.valueOf(getResources().getColor(R.color.blue_501)));
            } else {
                mMailImage.setEnabled(false);
                ImageViewCompat.setImageTintList(mMailImage, ColorStateList.valueOf(getResources().getColor(R.color.gray_400)));
            }

        }

    }

    /** ADAPTER CLASS **/
    private class CustomerListAdapter extends RecyclerView.Adapter<CustomerListHolder> {

        private List<CustomerList> mCustomerLists;

        public CustomerListAdapter(List<CustomerList> customerLists) {
            // The list object is held as passed, so its changes must be followed by a notify call
            // from the fragment.
            mCustomerLists = customerLists;
        }

        @Override
        public CustomerListHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates from the activity's context, once per new holder.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new CustomerListHolder(layoutInflater, parent);

        }

        @Override
        public void onBindViewHolder(CustomerListHolder holder, int position) {

            // Reads the entry at bind time, so the row shows the list's current content at this
            // position.
            CustomerList customer = mCustomerLists.get(position);
            holder.bind(customer);

            // A new listener is set on every bind and captures this position's customer, so a
            // recycled row opens the customer it currently shows.
            holder.mMailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the customer's api key and alias name to the compose screen, started
                    // from this fragment.
                    Intent messageIntent = ComposeMessageActivity.newIntent(getActivity(), customer.getApiKey(), customer.getAliasName());
                    startActivity(messageIntent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Reports the current size of the shared list, which is 0 after a "No Customer" reply
            // clears it.
            return mCustomerLists.size();
        }

    }
}
