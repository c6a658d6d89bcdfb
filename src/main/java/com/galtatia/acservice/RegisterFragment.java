/*
 * Runs a user registration form whose address fields form a cascade: country, province, district
 * and sub-district each feed the next through text watchers that uppercase the input, clear and
 * disable the lower levels when emptied, and start a fetch of the next level's names once the text
 * equals a loaded entry. Each fetch is an AsyncTask that calls HttpParse on a worker thread,
 * parses the reply as a JSON array of names on the UI thread, stores the list in RegisterViewModel
 * and rebuilds that field's suggestion adapter. On submit, the form is copied into holder strings
 * and checked. If it passes, a 16-character key is sent to the server, and a fresh key is tried
 * each time the reply says "usedApi". A "newApi" reply leads to posting the holders for
 * registration. The view model lists and a flag saved in the instance state let a recreated
 * fragment restore the country suggestions and the country-code result listener.
 */
package com.galtatia.acservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The background tasks below write into these fields and views from their onPostExecute callbacks,
 * so the task replies and the UI share all of the fragment's state.
 */
public class RegisterFragment extends Fragment {
    private static final String TAG = "RegisterFragment";

    /**
     * Key under which resultCountryCode registers its listener on the parent fragment manager; it
     * is public so other classes can use the same key.
     */
    public static final String REQUEST_COUNTRYCODE = "resultCountryCode";
    /**
     * Tag passed to show() when the country-code dialog is opened.
     */
    private static final String DIALOG_COUNTRYCODE = "DialogCountryCode";
    /**
     * Serves as the key for the saved isCountryCode flag and as the key of the code string read
     * from the dialog's result bundle.
     */
    private static final String COUNTRY_CODE = "countryCode";
    /**
     * Holds 26 letters and 10 digits, so each character of a generated key is one of 36 values and
     * a 16-character key has 36^16 possibilities.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Scoped to this fragment through ViewModelProvider(this). It holds the four suggestion lists
     * so a recreated fragment can reuse them without fetching again.
     */
    private RegisterViewModel modelRegister;

    //The server URL address to connect
    private final String mUrlAddress = "https://server.example:4599/";

    /**
     * mAddress and mZip are only enabled while the sub-district field has text, and the watchers
     * clear them whenever a higher address level changes to empty.
     */
    private EditText mUserName, mPassword, mRetypePassword, mFirstName, mLastName, mOfficeName, mAddress, mZip, mPhoneNumber, mEmail;
    /**
     * Each level is disabled until the level above it has text, so the user fills them strictly
     * from country down to sub-district.
     */
    private AutoCompleteTextView mCountry, mProvince, mDistrict, mSubDistrict;

    /**
     * Each adapter is replaced by a new one whenever its list is replaced, instead of being
     * notified of changes.
     */
    ArrayAdapter<String> adapterCountry, adapterProvince, adapterDistrict, adapterSubDistrict;
    /**
     * countryList is filled once. The other three are replaced by a new ArrayList on every fetch
     * result, or cleared by the watchers and handed back to the view model.
     */
    private List<String> countryList, provinceList, districtList, subDistrictList;

    /**
     * Tapping this image opens the country-code dialog. Its result overwrites the phone number
     * field.
     */
    private ImageView mCountryCode;

    //Hash Map object used to get data from http parse and send to server
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();
    /**
     * Single HttpParse used by every request in this fragment. mHashMap above is filled only by
     * the registration task, which rewrites the same 15 keys on every attempt.
     */
    HttpParse httpParse = new HttpParse();
    /**
     * Set by CheckAPIClass.onPreExecute. It is dismissed by the "usedApi" and error branches
     * there, or later by the registration task after a "newApi" reply.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The form holders are a snapshot taken when Register is pressed, and the registration request
     * is built from them. Edits made while the key check runs therefore do not change what is
     * posted. The *List strings keep the raw server replies.
     */
    private String mUserNameHolder, mPasswordHolder, mRetypePasswordHolder, mFirstNameHolder, mLastNameHolder, mOfficeNameHolder,
            mCountryHolder, mProvinceHolder, mDistrictHolder, mSubDistrictHolder, mAddressHolder, mZipHolder, mPhoneNumberHolder,
            mEmailHolder, mFinalResult, mApiKey, mCheckAPIResult, mCountryList, mProvinceList, mDistrictList, mSubDistrictList;
    /**
     * Starts empty so the first loss of focus has a value to compare against before any focus gain
     * has stored one.
     */
    private String mSubDistrictOnFocus = "";

    /**
     * Boxed flags written only by CheckEditTextIsEmptyOrNot. hasSamePassword and isPhoneNumber are
     * set only when every required field is present, which is why the click handler reads them
     * only after hasCheckEditText is true.
     */
    private Boolean isPhoneNumber, hasSamePassword, hasCheckEditText;

    private Button mRegister;
    private TextView mBackLogin;

    /**
     * True while the country-code dialog is open. It is saved in onSaveInstanceState so a
     * recreated fragment registers the result listener again, and it is cleared once a result
     * arrives.
     */
    private boolean isCountryCode;

    /**
     * The framework recreates fragments through a public no-argument constructor, so state arrives
     * through the Bundle and the view model rather than through constructor arguments.
     */
    public RegisterFragment() { }

    /**
     * A fresh start fetches the country list from the server. A recreation takes all four lists
     * from the view model instead, and here builds only the country adapter, which onCreateView
     * attaches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        modelRegister = new ViewModelProvider(this).get(RegisterViewModel.class);
        if (savedInstanceState != null) {
            countryList = new ArrayList<>();
            countryList = modelRegister.getCountryList();
            adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countryList);

            provinceList = new ArrayList<>();
            provinceList = modelRegister.getProvinceList();

            districtList = new ArrayList<>();
            districtList = modelRegister.getDistrictList();

            subDistrictList = new ArrayList<>();
            subDistrictList = modelRegister.getSubDistrictList();
        } else {
            // countryList must exist before CountryClass.onPostExecute appends to it.
            countryList = new ArrayList<>();
            CountryList();
        }
    }

    /**
     * Builds the views and wires the cascade watchers, the focus listener and the buttons. It then
     * either restores saved state or fetches provinces for whatever the country field holds at
     * this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        mUserName = v.findViewById(R.id.userNameText);
        mPassword = v.findViewById(R.id.passwordText);
        mRetypePassword = v.findViewById(R.id.retypePasswordText);
        mFirstName = v.findViewById(R.id.userFirstNameText);
        mLastName = v.findViewById(R.id.userLastNameText);
        mOfficeName = v.findViewById(R.id.officeNameText);

        mCountry = v.findViewById(R.id.countryText);
        mProvince = v.findViewById(R.id.provinceText);
        mDistrict = v.findViewById(R.id.districtText);
        mSubDistrict = v.findViewById(R.id.subDistrictText);
        // When the country field is empty, this watcher clears and disables every level below it
        // plus address and zip. Otherwise it enables province, and it fetches provinces only when
        // the text equals a loaded country name.
        mCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                // setText here runs this watcher again with the uppercased text. That inner run
                // skips this branch, so the recursion stops after one level. The rest of the
                // method then runs in both passes, each reading the field's current, uppercased
                // text.
                if (!input.equals(input.toUpperCase())) {
                    input = input.toUpperCase();
                    mCountry.setText(input);
                    // The cursor is moved to the end so typing continues after the replaced text.
                    mCountry.setSelection(mCountry.getText().length());
                }
                if (TextUtils.isEmpty(mCountry.getText().toString())) {
                    mProvince.getText().clear();
                    mProvince.setEnabled(false);
                    // The lower lists stay null until their first fetch result arrives, so they
                    // are cleared only if they exist.
                    if (provinceList != null) {
                        provinceList.clear();
                        modelRegister.setProvinceList(provinceList);
                    }
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);
                    if (districtList != null) {
                        districtList.clear();
                        modelRegister.setDistrictList(districtList);
                    }
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelRegister.setSubDistrictList(subDistrictList);
                    }
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else mProvince.setEnabled(true);
                boolean availability = false;
                // Matching compares with each entry uppercased. For example, the list entry
                // "Alpha" matches the typed "alpha" once it becomes "ALPHA", and ProvinceList then
                // receives "ALPHA".
                if (!TextUtils.isEmpty(mCountry.getText().toString())) {
                    for (int i = 0; i < countryList.size(); i++) {
                        if (mCountry.getText().toString().equals(countryList.get(i).toUpperCase())) {
                            availability = true;
                            ProvinceList(mCountry.getText().toString());
                            break;
                        }
                    }
                    // With no exact match, an empty province list and adapter are installed so the
                    // suggestions left from an earlier country are no longer offered.
                    if (!availability) {
                        provinceList = new ArrayList<>();
                        modelRegister.setProvinceList(provinceList);
                        adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, provinceList);
                        mProvince.setAdapter(adapterProvince);
                    }
                }
            }
        });
        // Same scheme one level down. An empty province clears district, sub-district, address and
        // zip, and a province matching a loaded name fetches its districts.
        mProvince.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                if (!input.equals(input.toUpperCase())) {
                    input = input.toUpperCase();
                    mProvince.setText(input);
                    mProvince.setSelection(mProvince.getText().length());
                }
                if (TextUtils.isEmpty(mProvince.getText().toString())) {
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);
                    if (districtList != null) {
                        districtList.clear();
                        modelRegister.setDistrictList(districtList);
                    }
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelRegister.setSubDistrictList(subDistrictList);
                    }
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else mDistrict.setEnabled(true);
                boolean availability = false;
                if (!TextUtils.isEmpty(mProvince.getText().toString())) {
                    // provinceList may still hold names from an earlier country until a new
                    // ProvinceClass result replaces it.
                    for (int i = 0; i < provinceList.size(); i++) {
                        if (mProvince.getText().toString().equals(provinceList.get(i).toUpperCase())) {
                            availability = true;
                            DistrictList(mProvince.getText().toString());
                            break;
                        }
                    }
                    if (!availability) {
                        districtList = new ArrayList<>();
                        modelRegister.setDistrictList(districtList);
                        adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, districtList);
                        mDistrict.setAdapter(adapterDistrict);
                    }
                }
            }
        });
        // Same scheme for districts. A matching district fetches sub-districts, and the extra
        // isEmpty check skips the loop while no district names are loaded.
        mDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                if (!input.equals(input.toUpperCase())) {
                    input = input.toUpperCase();
                    mDistrict.setText(input);
                    mDistrict.setSelection(mDistrict.getText().length());
                }
                if (TextUtils.isEmpty(mDistrict.getText().toString())) {
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelRegister.setSubDistrictList(subDistrictList);
                    }
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else mSubDistrict.setEnabled(true);
                boolean availability = false;
                if (!TextUtils.isEmpty(mDistrict.getText().toString())) {
                    if (!districtList.isEmpty()) {
                        for (int i = 0; i < districtList.size(); i++) {
                            if (mDistrict.getText().toString().equals(districtList.get(i).toUpperCase())) {
                                availability = true;
                                SubDistrictList(mDistrict.getText().toString());
                                break;
                            }
                        }
                    }
                    // Without a matching district, the sub-district suggestions are emptied so
                    // names from another district are not offered.
                    if (!availability) {
                        subDistrictList = new ArrayList<>();
                        modelRegister.setSubDistrictList(subDistrictList);
                        adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subDistrictList);
                        mSubDistrict.setAdapter(adapterSubDistrict);
                    }
                }
            }
        });

        // The last level starts no fetch. It only enables address and zip while it has text, and
        // otherwise clears and disables them.
        mSubDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                if (!input.equals(input.toUpperCase())) {
                    input = input.toUpperCase();
                    mSubDistrict.setText(input);
                    mSubDistrict.setSelection(mSubDistrict.getText().length());
                }
                if (TextUtils.isEmpty(mSubDistrict.getText().toString())) {
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else {
                    mAddress.setEnabled(true);
                    mZip.setEnabled(true);
                }
            }
        });

        // mSubDistrictOnFocus remembers the sub-district value held when the field gained focus. If the user
        // leaves with a different value, the address and zip typed for the old one are cleared.
        // The stored value is uppercased before comparison, to match the watcher's uppercasing.
        mSubDistrict.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "SubDistrict focus loosed");
                    if (!mSubDistrict.getText().toString().equals(mSubDistrictOnFocus.toUpperCase())) {
                        mAddress.getText().clear();
                        mZip.getText().clear();
                    }
                } else {
                    Log.i(TAG, "SubDistrict focused");
                    // Only a non-empty value is remembered. If the field was empty on focus, the
                    // earlier value stays, so leaving with any other text, even empty, clears
                    // address and zip.
                    if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {
                        mSubDistrictOnFocus = mSubDistrict.getText().toString();
                    }
                }
            }
        });

        mAddress = v.findViewById(R.id.addressText);
        mZip = v.findViewById(R.id.zipText);
        mPhoneNumber = v.findViewById(R.id.phoneNumberText);
        mCountryCode = v.findViewById(R.id.countryCodeImage);
        // The result listener is registered on the same parent manager before the dialog is shown,
        // so the chosen code reaches resultCountryCode.
        mCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCountryCode = true;
                FragmentManager fm = getParentFragmentManager();
                CountryCodeFragment countryCodeFragment = CountryCodeFragment.newInstance("register");
                resultCountryCode(fm);
                countryCodeFragment.show(fm, DIALOG_COUNTRYCODE);
            }
        });

        mEmail = v.findViewById(R.id.emailNameText);

        mRegister = v.findViewById(R.id.registerButton);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Function to check EditText is empty or Not
                CheckEditTextIsEmptyOrNot();
                // Checks run in a fixed order: required fields and email pattern first, then
                // password match, then the phone rule. Only the first failure is reported, and the
                // key check starts only when all three pass.
                if (hasCheckEditText) {
                    if (hasSamePassword) {
                        if (isPhoneNumber) {
                            // Assign Random String to mApiKey after every button click.
                            mApiKey = randomAlphaNumeric(16);

                            //Function to check API Key is already Exists Or Not
                            CheckAPIFunction(mApiKey);
                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                            mPhoneNumber.requestFocus();
                            mPhoneNumber.selectAll();
                        }

                    } else {
                        Toast.makeText(getActivity(), R.string.password_unequal, Toast.LENGTH_LONG).show();
                        mRetypePassword.requestFocus();
                        mRetypePassword.selectAll();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.blank_form, Toast.LENGTH_LONG).show();
                }
            }
        });

        mBackLogin = v.findViewById(R.id.backLoginText);
        mBackLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens LoginActivity without finishing the current activity, unlike the
                // success path of registration.
                Intent i = LoginActivity.newIntent(getActivity());
                startActivity(i);
            }
        });

        Log.i(TAG, "onCreateView");
        // After recreation, the country adapter built in onCreate is attached, and the listener is
        // registered again if the dialog was open. A fresh view instead asks for provinces of the
        // country text present now.
        if (savedInstanceState != null) {
            isCountryCode = savedInstanceState.getBoolean(COUNTRY_CODE);
            mCountry.setAdapter(adapterCountry);
            if (isCountryCode) {
                resultCountryCode(getParentFragmentManager());
            }
        } else {
            isCountryCode = false;
            ProvinceList(mCountry.getText().toString());
        }

        return v;
    }

    /**
     * Only isCountryCode is saved here. The lists live in the view model, and the field text is
     * restored by the views themselves.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(COUNTRY_CODE, isCountryCode);
    }

    //Function to check EditText is empty or Not
    private void CheckEditTextIsEmptyOrNot() {
        //Get Value from EditText
        mUserNameHolder = mUserName.getText().toString();
        // Every press reads all fields again, so the holders always describe the latest submit
        // attempt.
        mPasswordHolder = mPassword.getText().toString();
        mRetypePasswordHolder = mRetypePassword.getText().toString();
        mFirstNameHolder = mFirstName.getText().toString();
        mLastNameHolder = mLastName.getText().toString();
        mOfficeNameHolder = mOfficeName.getText().toString();
        mCountryHolder = mCountry.getText().toString();
        mProvinceHolder = mProvince.getText().toString();
        mDistrictHolder = mDistrict.getText().toString();
        mSubDistrictHolder = mSubDistrict.getText().toString();
        mAddressHolder = mAddress.getText().toString();
        mZipHolder = mZip.getText().toString();
        mPhoneNumberHolder = mPhoneNumber.getText().toString();

        // Example: "812345" becomes "+812345", and "+812345" is kept as is. "0812" becomes
        // "+0812", which then fails the phone rule because its second character is '0'.
        if (!TextUtils.isEmpty(mPhoneNumberHolder)) {
            // If phone number is not empty, then check if the first character is the plus sign. If not, it adds one plus sign to the beginning.
            if (mPhoneNumberHolder.charAt(0) != '+') mPhoneNumberHolder = "+" + mPhoneNumberHolder;
        }

        // mEmailHolder holds the address only when it passes the pattern. Otherwise it is null, so
        // the required-field check fails and the form is reported as blank.
        if (isEmailValid(mEmail.getText().toString())) mEmailHolder = mEmail.getText().toString();
        else mEmailHolder = null;

        //Check EditText is empty or Not
        if (!TextUtils.isEmpty(mUserNameHolder) && !TextUtils.isEmpty(mPasswordHolder)
                && !TextUtils.isEmpty(mRetypePasswordHolder) && !TextUtils.isEmpty(mFirstNameHolder)
                && !TextUtils.isEmpty(mOfficeNameHolder)
                && !TextUtils.isEmpty(mCountryHolder) && !TextUtils.isEmpty(mProvinceHolder)
                && !TextUtils.isEmpty(mDistrictHolder) && !TextUtils.isEmpty(mSubDistrictHolder)
                && !TextUtils.isEmpty(mAddressHolder)
                && !TextUtils.isEmpty(mPhoneNumberHolder)
                && !TextUtils.isEmpty(mEmailHolder)) {
            // Last name and zip are the only optional fields. Either may be empty, and is then
            // sent as an empty string.
            hasCheckEditText = true;
            if (TextUtils.isEmpty(mLastNameHolder)) mLastNameHolder = "";
            if (TextUtils.isEmpty(mZipHolder)) mZipHolder = "";
            // The comparison is exact and case-sensitive, so "Abc" and "abc" count as different
            // passwords.
            if (mPasswordHolder.equals(mRetypePasswordHolder)) hasSamePassword = true;
            else hasSamePassword = false;
            // A lone "+" or a number starting with 0 after the plus sign is invalid
            if (mPhoneNumberHolder.length() > 1 && mPhoneNumberHolder.charAt(1) != '0') isPhoneNumber = true;
            else isPhoneNumber = false;
        } else {
            // When a required field is missing or the email fails the pattern, hasSamePassword and
            // isPhoneNumber keep their values from an earlier press, and the click handler does
            // not read them.
            hasCheckEditText = false;
        }
    }

    // Creating Random String Function.
    private static String randomAlphaNumeric(int count) {
        // A new SecureRandom is made on each call. nextInt(36) picks an index from 0 to 35, and
        // the loop runs count times, so a count of 16 gives 16 characters and a count of 0 gives
        // an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    // Check email address is valid or not
    private boolean isEmailValid(String email) {
        // The pattern needs one or more word characters, dots or hyphens before "@", then one or
        // more labels each ending in a dot, then at least two letters, in any case. A host with no
        // dot, such as "name@host", fails.
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Registers with this fragment as lifecycle owner, so the listener follows the fragment's
     * lifecycle and a later call replaces the listener for the same key.
     */
    private void resultCountryCode(FragmentManager fragmentManager) {
        fragmentManager.setFragmentResultListener(REQUEST_COUNTRYCODE, RegisterFragment.this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                // The received code replaces the whole phone field, the cursor moves to its end,
                // and the flag is cleared so a later recreation does not register again.
                String countryCode = bundle.getString(COUNTRY_CODE);
                mPhoneNumber.setText(countryCode);
                mPhoneNumber.requestFocus();
                mPhoneNumber.setSelection(mPhoneNumber.getText().toString().length());
                isCountryCode = false;
            }
        });
    }

    //Async task to fetch the country list from the server.
    private void CountryList() {
        // doInBackground runs on a worker thread, and onPostExecute runs on the UI thread, which
        // is the only place here that touches views and lists.
        class CountryClass extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The raw reply is also kept in mCountryList.
                mCountryList = httpParse.updateRequest("CountryList.php", mUrlAddress, "GET");
                return mCountryList;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);

                try {
                    // A reply that is not a JSON array throws here and is only logged. countryList
                    // then stays empty, so no country text matches and no provinces are fetched.
                    JSONArray jsonArray = new JSONArray(httpResponseMsg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        countryList.add(jsonArray.getString(i));
                    }
                    modelRegister.setCountryList(countryList);
                    // Setting up adapter for autocompletetextview
                    adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countryList);
                    mCountry.setAdapter(adapterCountry);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
        CountryClass countryClass = new CountryClass();
        countryClass.execute();
    }

    /**
     * Fetches the province names for the given country text, which is appended to the query as is.
     * It is already uppercased by the watcher, or taken from the field in onCreateView.
     */
    private void ProvinceList(String input) {
        class ProvinceClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                mProvinceList = httpParse.updateRequest("ProvinceList.php?country=" + params[0], mUrlAddress, "GET");
                return mProvinceList;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);

                // A fresh list object replaces the old one, which the watchers may have cleared
                // and passed to the view model earlier.
                provinceList = new ArrayList<>();
                // notInList starts true only when the field has text, and turns false once any entry,
                // uppercased, equals that text.
                boolean notInList = false;
                if (!TextUtils.isEmpty(mProvince.getText().toString())) notInList = true;

                try {
                    JSONArray jsonArray = new JSONArray(httpResponseMsg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        provinceList.add(jsonArray.getString(i));
                        if (notInList && mProvince.getText().toString().equals(jsonArray.getString(i).toUpperCase())) notInList = false;
                    }
                    // Example: with "NORTH" in the field, the reply ["North","South"] keeps it.
                    // The reply ["South"] clears it along with district, sub-district, address and
                    // zip, because no entry uppercases to "NORTH".
                    if (notInList) {
                        mProvince.getText().clear();
                        mDistrict.getText().clear();
                        mDistrict.setEnabled(false);
                        mSubDistrict.getText().clear();
                        mSubDistrict.setEnabled(false);
                        mAddress.getText().clear();
                        mAddress.setEnabled(false);
                        mZip.getText().clear();
                        mZip.setEnabled(false);
                    }
                    // The list is stored even when empty, so a recreated fragment sees the same
                    // suggestions that were on screen.
                    modelRegister.setProvinceList(provinceList);
                    // Setting up adapter for autocompletetextview
                    adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, provinceList);
                    mProvince.setAdapter(adapterProvince);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
        ProvinceClass provinceClass = new ProvinceClass();
        provinceClass.execute(input);
    }

    /**
     * Fetches the district names for the given province. On a reply, a district that is not among
     * them is cleared together with every field below it.
     */
    private void DistrictList(String input) {
        class DistrictClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // The uppercased province text is sent as the query value.
                mDistrictList = httpParse.updateRequest("DistrictList.php?province=" + params[0], mUrlAddress, "GET");
                return mDistrictList;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);

                districtList = new ArrayList<>();
                // notInList follows the same rule as in ProvinceClass: it starts true only when
                // the district field has text.
                boolean notInList = false;
                if (!TextUtils.isEmpty(mDistrict.getText().toString())) notInList = true;

                try {
                    JSONArray jsonArray = new JSONArray(httpResponseMsg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        districtList.add(jsonArray.getString(i));
                        if (notInList && mDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) notInList = false;
                    }
                    if (notInList) {
                        mDistrict.getText().clear();
                        mSubDistrict.getText().clear();
                        mSubDistrict.setEnabled(false);
                        mAddress.getText().clear();
                        mAddress.setEnabled(false);
                        mZip.getText().clear();
                        mZip.setEnabled(false);
                    }
                    modelRegister.setDistrictList(districtList);
                    // Setting up adapter for autocompletetextview
                    adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, districtList);
                    // A JSON parse failure skips the mismatch check, the view model update and the
                    // adapter update, leaving the previous district suggestions in place.
                    mDistrict.setAdapter(adapterDistrict);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
        DistrictClass districtClass = new DistrictClass();
        districtClass.execute(input);
    }

    /**
     * Fetches the sub-district names for the given district. A sub-district that is not among them
     * is cleared, and address and zip are cleared and disabled with it.
     */
    private void SubDistrictList(String input) {
        class SubDistrictClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // The uppercased district text is sent as the query value.
                mSubDistrictList = httpParse.updateRequest("SubDistrictList.php?district=" + params[0], mUrlAddress, "GET");
                return mSubDistrictList;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);

                subDistrictList = new ArrayList<>();
                boolean notInList = false;
                if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) notInList = true;

                try {
                    JSONArray jsonArray = new JSONArray(httpResponseMsg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        subDistrictList.add(jsonArray.getString(i));
                        if (notInList && mSubDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) notInList = false;
                    }
                    if (notInList) {
                        mSubDistrict.getText().clear();
                        mAddress.getText().clear();
                        mAddress.setEnabled(false);
                        mZip.getText().clear();
                        mZip.setEnabled(false);
                    }
                    // As with the other levels, the stored list and the adapter are replaced
                    // together so they hold the same names.
                    modelRegister.setSubDistrictList(subDistrictList);
                    // Setting up adapter for autocompletetextview
                    adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subDistrictList);
                    mSubDistrict.setAdapter(adapterSubDistrict);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
        SubDistrictClass subDistrictClass = new SubDistrictClass();
        subDistrictClass.execute(input);
    }

    //Async task to check API is already Exists or Not
    private void CheckAPIFunction(String apikey){
        // Asks the server whether a key is in use. It follows one of three paths depending on the
        // exact reply text, and chains to the registration or to another key check.
        class CheckAPIClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Each check, including a retry after "usedApi", opens a progress dialog and
                // stores it in mProgressDialog. A retry dismisses the one before it.
                mProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.registering_data),null,true,true);
            }

            @Override
            protected String doInBackground(String... params) {
                mCheckAPIResult = httpParse.updateRequest("CheckApi.php?api_key=" + params[0], mUrlAddress, "GET");
                return mCheckAPIResult;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);
                Log.i(TAG, httpResponseMsg);

                //If the API key is not used yet
                if (httpResponseMsg.equals("newApi")) {
                    //Function to call UserRegisterFunction with passing parameters to perform User Register.
                    UserRegisterFunction(mUserNameHolder, mPasswordHolder, mFirstNameHolder, mLastNameHolder, mOfficeNameHolder,
                            mCountryHolder, mProvinceHolder, mDistrictHolder, mSubDistrictHolder, mAddressHolder, mZipHolder,
                            mPhoneNumberHolder, mEmailHolder);
                } else if (httpResponseMsg.equals("usedApi")) {
                    mProgressDialog.dismiss();
                    // mApiKey is replaced before the next check, so the key that finally gets
                    // "newApi" is the one the registration task reads from this field.
                    mApiKey = randomAlphaNumeric(16);
                    CheckAPIFunction(mApiKey);
                } else {
                    // Any other reply text, for example a server error message, is shown as a
                    // toast after the whole form is cleared.
                    mProgressDialog.dismiss();
                    mUserName.getText().clear();
                    mPassword.getText().clear();
                    mRetypePassword.getText().clear();
                    mFirstName.getText().clear();
                    mLastName.getText().clear();
                    mOfficeName.getText().clear();
                    // Clearing the country runs its watcher, which also clears and disables the
                    // lower address levels and the address and zip fields.
                    mCountry.getText().clear();
                    mProvince.getText().clear();
                    mDistrict.getText().clear();
                    mSubDistrict.getText().clear();
                    mAddress.getText().clear();
                    mZip.getText().clear();
                    mPhoneNumber.getText().clear();
                    mEmail.getText().clear();
                    mUserName.requestFocus();
                    Toast.makeText(getActivity(), httpResponseMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
        CheckAPIClass checkAPIClass = new CheckAPIClass();
        checkAPIClass.execute(apikey);
    }

    //Async task to send data as a http parse request to server and execute php script for User Register.
    private void UserRegisterFunction(String username, String password, String firstname, String lastname, String officename,
                                      String country, String province, String district, String subdistrict,
                                      String address, String zip, String phonenumber, String email) {
        // Posts the form to the registration script and reacts to the reply. Only the exact text
        // "Registration Success" counts as success.
        class UserRegisterClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // The parameter indices follow the argument order of the execute call below: 0 is
                // the username through 12, the email.
                mHashMap.put("username", params[0]);
                mHashMap.put("password", params[1]);
                mHashMap.put("firstname", params[2]);
                mHashMap.put("lastname", params[3]);
                mHashMap.put("officename", params[4]);
                mHashMap.put("country", params[5]);
                mHashMap.put("province", params[6]);
                mHashMap.put("district", params[7]);
                mHashMap.put("sub_district", params[8]);
                mHashMap.put("address", params[9]);
                mHashMap.put("zip", params[10]);
                mHashMap.put("phone_number", params[11]);
                mHashMap.put("email", params[12]);
                // The key comes from the field rather than from params, and it is the last key
                // confirmed "newApi" by CheckAPIClass.
                mHashMap.put("api_key", mApiKey);
                // This is the default locale's language name, as a display name, for example
                // "English".
                mHashMap.put("language", Locale.getDefault().getDisplayLanguage());
                try {
                    // If postRequest throws, the exception is only printed, and mFinalResult keeps
                    // whatever an earlier attempt left in it.
                    mFinalResult = httpParse.postRequest(mHashMap, mUrlAddress + "RegisterService.php", "POST");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, mFinalResult);
                return mFinalResult;
            }

            @Override
            protected void onPostExecute(String finalResult) {
                super.onPostExecute(finalResult);
                // Closes the dialog that the last CheckAPIClass opened.
                mProgressDialog.dismiss();
                // If the message is "Registration Success", the Intent will go to the LoginActivity.
                if (finalResult.equals("Registration Success")) {
                    Toast.makeText(getActivity(), R.string.registration_success, Toast.LENGTH_SHORT).show();
                    // finish() only schedules the activity's end, so getActivity() still returns
                    // it when the login intent is built next.
                    getActivity().finish();
                    Intent i = LoginActivity.newIntent(getActivity());
                    startActivity(i);
                } else {
                    // Any other reply clears every field, moves focus to the username and shows
                    // the reply text as a toast.
                    mUserName.getText().clear();
                    mPassword.getText().clear();
                    mRetypePassword.getText().clear();
                    mFirstName.getText().clear();
                    mLastName.getText().clear();
                    mOfficeName.getText().clear();
                    mCountry.getText().clear();
                    mProvince.getText().clear();
                    mDistrict.getText().clear();
                    mSubDistrict.getText().clear();
                    mAddress.getText().clear();
                    mZip.getText().clear();
                    mPhoneNumber.getText().clear();
                    mEmail.getText().clear();
                    mUserName.requestFocus();
                    Toast.makeText(getActivity(), finalResult, Toast.LENGTH_LONG).show();
                }
            }
        }
        UserRegisterClass userRegisterClass = new UserRegisterClass();
        // The arguments must stay in this order, because doInBackground reads them by index.
        userRegisterClass.execute(username, password, firstname, lastname, officename, country, province, district, subdistrict, address, zip, phonenumber, email);
    }
}
