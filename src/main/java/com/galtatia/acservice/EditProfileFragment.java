/*
 * Loads the signed-in user's profile from a web service into a view model and shows it in a form.
 * Each field edit is copied back into that cached profile. The address fields form a cascade,
 * country to province to district to sub-district, where a typed value that matches an entry
 * fetches the next list from the service. The screen also picks a map location, unlocks and
 * re-verifies the phone number through Firebase phone auth or the email through a six-digit
 * server-checked code, and posts the whole profile on Update. Network calls run in local AsyncTask
 * classes that share httpParse, mHashMap and mConnection, and dialog results return through
 * fragment result listeners keyed by the REQUEST_* constants.
 */
package com.galtatia.acservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Many request results and form snapshots are kept as fields rather than locals because the local
 * AsyncTask classes write them in doInBackground on a worker thread and read them back in
 * onPostExecute on the main thread.
 */
public class EditProfileFragment extends Fragment {

    private static final String TAG = "EditProfileFragment";
    /**
     * The same tag is used when showing both the password unlock dialog and the country code
     * dialog, so the fragment manager holds at most one of them under this tag at a time.
     */
    private static final String DIALOG_PASSWORD = "DialogPassword";
    private static final String DIALOG_OTP = "DialogOTP";
    /**
     * Request keys under which the dialog fragments deliver results; a listener registered here
     * only fires for a result set under exactly the same key, so a dialog and this screen must
     * agree on these strings.
     */
    public static final String REQUEST_UNLOCK = "unlockPassword";
    public static final String REQUEST_MOBILE_VERIFICATION = "resultMobile";
    public static final String REQUEST_EMAIL_VERIFICATION = "resultEmail";
    public static final String REQUEST_COUNTRYCODE = "resultCountryCode";

    /**
     * Bundle keys for the six boolean flags written in onSaveInstanceState and read back in
     * onCreateView when the fragment is recreated.
     */
    private static final String CONNECTION = "connection";
    private static final String UNLOCK_MOBILE = "unlockMobile";
    private static final String UNLOCK_EMAIL = "unlockEmail";
    private static final String MOBILE_VERIFICATION = "mobileVerification";
    private static final String EMAIL_VERIFICATION = "emailVerification";
    private static final String COUNTRY_CODE = "countryCode";

    /**
     * Alphabet for randomNumeric; each generated character is drawn by index from these ten
     * digits.
     */
    private static final String NUMERIC_STRING = "0123456789";

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created, not later from a click handler; the map screen's result returns
     * here with the chosen coordinates.
     */
    ActivityResultLauncher<Intent> latLntResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // here, no request code
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The fallbacks 100 and 200 lie outside the valid ranges (latitude at most
                        // 90, longitude at most 180), so a result missing the extras is treated by
                        // the tint check below as having no location.
                        double latitude = data.getDoubleExtra(MapsActivity.ARG_LATITUDE, 100);
                        double longitude = data.getDoubleExtra(MapsActivity.ARG_LONGITUDE, 200);
                        mLatitude = latitude;
                        mLongitude = longitude;

                        // Writes the picked coordinates into the cached profile through an
                        // observer on the profile LiveData, so a later updateUI, for example after
                        // a rotation, shows the new location rather than the loaded one.
                        modelProfile.getEditProfile().observe(getActivity(),
                                profile -> {
                                    profile.setLatitude(latitude);
                                    profile.setLongitude(longitude);
                                });

                        // Tint the location icon by whether a valid location is set
                        if (latitude > 90 || longitude > 180) {
                            // Blue marks an unset location, green a valid one; for example
                            // latitude 100 from the fallback gives blue, while 13.7 and 100.5 give
                            // green.
                            ImageViewCompat.setImageTintList(mLocation, ColorStateList.valueOf(getResources().getColor(R.color.blue_501)));
                        } else {
                            ImageViewCompat.setImageTintList(mLocation, ColorStateList.valueOf(getResources().getColor(R.color.green_300)));
                        }

                        // Sends the new coordinates, as strings from Double.toString (13.7 becomes
                        // "13.7"), together with the profile's current address fields to the
                        // location service.
                        modelProfile.getEditProfile().observe(getActivity(),
                                profile ->
                                        UpdateLatLntFunction(profile.getCountry(), profile.getProvince(), profile.getDistrict(), profile.getSubdistrict(), profile.getAddress(),
                                                Double.toString(latitude), Double.toString(longitude))
                        );
                    }
                }
            }
    );

    /**
     * Created in onCreate with a SavedStateViewModelFactory; holds the profile LiveData and the
     * four cascade lists, which outlive the fragment across configuration changes.
     */
    private EditProfileViewModel modelProfile;

    //Firebase Auth
    private FirebaseAuth mAuth;
    /**
     * Built in otpSend and handed to Firebase phone verification; its callbacks drive the progress
     * bar and open the OTP dialog.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    //User Preferences
    private UserPreferences mUserPreferences;

    //ProgressBar
    private ProgressBar mProgressBar;

    //Country List, Province List, District List, Sub District List
    private List<String> countryList;
    /**
     * Each of these is replaced with a new list whenever its lookup task finishes, and may be null
     * after recreation when the view model never held one; the province and district watchers
     * check for that.
     */
    private List<String> provinceList;
    private List<String> districtList;
    private List<String> subDistrictList;

    //ArrayAdapter Country List, Province List, District List, Sub District List
    ArrayAdapter<String> adapterCountry;
    /**
     * Rebuilt along with their lists; the AutoCompleteTextViews show suggestions from whichever
     * adapter was set last.
     */
    ArrayAdapter<String> adapterProvince;
    ArrayAdapter<String> adapterDistrict;
    ArrayAdapter<String> adapterSubDistrict;

    //EditText
    private EditText mUsername, mFirstname, mLastname, mOfficename, mAddress, mZip, mPhoneNumber, mEmail;

    //AutoCompleteTextView
    private AutoCompleteTextView mCountry, mProvince, mDistrict, mSubDistrict;

    //ImageView Location
    private ImageView mLocation;
    /**
     * Seeded from the loaded profile in updateUI and from the map result; passed to MapsActivity
     * as its starting point.
     */
    private double mLongitude;
    private double mLatitude;
    private ImageView mUnlockMobile, mMobileImage, mCountryCode, mUnlockEmail, mEmailImage;

    //Button Update
    private Button mUpdate;

    //Api Key
    private String mApiKey;

    //Holder & Result
    private String mFirstNameHolder;
    /**
     * The holder fields are snapshots of the form taken by CheckEditTextIsEmptyOrNot; the phone
     * and email holders are also refreshed from the cached profile before a verification starts.
     */
    private String mLastNameHolder;
    private String mOfficeNameHolder;
    private String mCountryHolder;
    private String mProvinceHolder;
    private String mDistrictHolder;
    private String mSubDistrictHolder;
    private String mAddressHolder;
    private String mZipHolder;
    private String mPhoneNumberHolder;
    private String mEmailHolder;
    /**
     * Raw response strings written by the tasks' doInBackground and returned into onPostExecute,
     * where they are compared against exact server messages.
     */
    private String mUpdateLatLnt;
    private String mUpdateAuth;
    private String mCheckDevice;
    private String mSendOtp;
    private String mEmailVerification;
    private String mCountryList;
    private String mProvinceList;
    private String mDistrictList;
    private String mSubDistrictList;
    private String mUnlockResult;
    private String mFinalResult;
    private String mGetProfile;

    /**
     * Copied from httpParse.isRequestUrl after most requests; onPostExecute handlers act on a
     * response only while this is true, and it is saved across recreation.
     */
    private boolean mConnection;
    /**
     * Set true after a successful password unlock; after onCreateView these decide whether the
     * phone and email fields start enabled.
     */
    private boolean hasUnlockMobile;
    private boolean hasUnlockEmail;
    /**
     * True while an OTP dialog is open so that, after recreation, the matching result listener is
     * registered again; cleared when that dialog's result arrives.
     */
    private boolean isMobileVerified;
    private boolean isEmailVerified;
    /**
     * True while the country code dialog is open, for the same re-registration after recreation;
     * cleared in the result listener.
     */
    private boolean isCountryCode;

    /**
     * Boxed flags set only by CheckEditTextIsEmptyOrNot; isPhoneNumber is assigned only when every
     * required field is filled, and it is read only in that case.
     */
    private Boolean hasCheckEditText;
    private Boolean isPhoneNumber;

    //ProgressDialog
    private ProgressDialog mProgressDialog;

    // service urls
    private final String mUrlAddress = "https://api.service.example:4599/";
    /**
     * Endpoints ending in "?api_key=" are GET paths that get the key and further query parameters
     * appended; the bare script names are POST targets that carry api_key in the form body
     * instead.
     */
    private final String editProfile = "EditProfileService.php?api_key=";
    private final String updateLatLnt = "UpdateLatLntService.php";
    private final String updateProfile = "UpdateProfileService.php";
    private final String unlockDevice = "UnlockDeviceService.php";
    private final String checkDevice = "CheckDeviceService.php?api_key=";
    private final String send_otp = "SendOtpService.php?api_key=";
    private final String email_verification = "EmailVerificationService.php?api_key=";
    private final String updateAuthData = "UpdateAuthService.php?api_key=";

    /**
     * One HttpParse instance shared by every task; its isRequestUrl flag is read right after each
     * request to set mConnection.
     */
    HttpParse httpParse = new HttpParse();
    /**
     * Shared POST parameter map; every POST task clears it first in doInBackground because it
     * still holds keys from the previous request.
     */
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();

    /**
     * Sub-district text captured when that field gains focus, compared on focus loss to decide
     * whether address and zip must be cleared.
     */
    private String mSubDistrictOnFocus = "";

    /**
     * Runs before onCreateView: it reads the API key, gets the Firebase auth instance and the view
     * model, then either restores the cascade lists from the view model or starts the country list
     * download.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get preferences
        mUserPreferences = new UserPreferences(getActivity());
        // The API key identifies the user to every service request this screen makes.
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        mAuth = FirebaseAuth.getInstance();

        // The view model is scoped to this fragment, so it survives rotation and is the source of
        // the cached profile and lists on recreation.
        FragmentActivity activity = requireActivity();
        modelProfile = new ViewModelProvider(this,
                new SavedStateViewModelFactory(activity.getApplication(), this))
                .get(EditProfileViewModel.class);

        // A non-null bundle means recreation, so the lists already fetched are taken from the view
        // model instead of fetched again.
        if (savedInstanceState != null) {
            //country list, left empty when it was never loaded (no connection)
            countryList = new ArrayList<>();
            // The view model holds no country list when the download never completed, in which
            // case an empty list is kept so later loops over it still work.
            if (modelProfile.getCountryList() != null) {
                countryList = modelProfile.getCountryList();
            }
            //country list adapter
            adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, countryList);

            //province list
            provinceList = new ArrayList<>();
            // Takes the view model's province list, which may be null; the same holds for the
            // district and sub-district lists below.
            provinceList = modelProfile.getProvinceList();

            //district list
            districtList = new ArrayList<>();
            districtList = modelProfile.getDistrictList();

            //Sub district list
            subDistrictList = new ArrayList<>();
            subDistrictList = modelProfile.getSubDistrictList();

        } else {
            //country list
            countryList = new ArrayList<>();
            //country list service
            CountryList();
        }
    }

    /**
     * Binds every view and its listeners before any text is set, so the watchers are in place when
     * updateUI fills the form; then either restores the saved flags or resets them and loads the
     * profile.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // The username is display-only and has no watcher, so it never changes the cached profile.
        mUsername = rootView.findViewById(R.id.userNameText);

        //User must be enter this profile data
        mFirstname = rootView.findViewById(R.id.userFirstNameText);
        // Each text watcher copies its field into the cached profile on every change through
        // changeProfile, so the view model holds unsaved edits across recreation.
        mFirstname.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires for text set by updateUI, which writes the same value back into the
                // profile.
                changeProfile(profile -> profile.setFirstname(mFirstname.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mLastname = rootView.findViewById(R.id.userLastNameText);
        mLastname.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setLastname(mLastname.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //User must be enter this profile data
        mOfficename = rootView.findViewById(R.id.officeNameText);
        mOfficename.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setOfficename(mOfficename.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //User must be enter this profile data
        mCountry = rootView.findViewById(R.id.countryText);
        // The country watcher drives the top of the cascade: its text decides whether the province
        // field is enabled and which province list is loaded.
        mCountry.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setCountry(mCountry.getText().toString()));
            }

            // Forces uppercase, empties and disables the lower fields when the country is cleared,
            // and fetches provinces once the text equals a known country.
            public void afterTextChanged(Editable s) {
                boolean countryMatch = false;

                String result = s.toString();
                // Calling setText re-enters this watcher; on that second pass the text is already
                // uppercase, so the branch is skipped and the recursion stops, for example "ab"
                // becomes "AB" once. setSelection puts the cursor back at the end, which setText
                // moves.
                if (!result.equals(result.toUpperCase())) {
                    result = result.toUpperCase();
                    mCountry.setText(result);
                    mCountry.setSelection(mCountry.getText().length());
                }

                // Clearing the province text here also fires the province watcher, which clears
                // and disables the fields below it again.
                if (TextUtils.isEmpty(mCountry.getText().toString())) {
                    //clear province text and disable province text
                    mProvince.getText().clear();
                    mProvince.setEnabled(false);
                    // The lists can be null after recreation, so they are only cleared and stored
                    // when present.
                    if (provinceList != null) {
                        provinceList.clear();
                        modelProfile.setProvinceList(provinceList);
                    }

                    //clear district text and disable district text
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);
                    if (districtList != null) {
                        districtList.clear();
                        modelProfile.setDistrictList(districtList);
                    }

                    //clear sub district text and disable sub district text
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);
                    if (subDistrictList != null) {
                        subDistrictList.clear();
                        modelProfile.setSubDistrictList(subDistrictList);
                    }

                    //clear address text and disable address text
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);

                    //clear zip text and disable zip text
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else {
                    mProvince.setEnabled(true);
                }

                // Entries are uppercased before comparing because the field text is always
                // uppercase; the first match starts the province download and stops the loop.
                if (!TextUtils.isEmpty(mCountry.getText().toString())) {
                    for (int i = 0; i < countryList.size(); i++) {
                        if (mCountry.getText().toString().equals(countryList.get(i).toUpperCase())) {
                            countryMatch = true;
                            ProvinceList(mCountry.getText().toString());
                            break;
                        }
                    }

                    // For an unknown country an empty province adapter is set, so suggestions from
                    // a previously chosen country no longer appear.
                    if (!countryMatch) {
                        provinceList = new ArrayList<>();
                        modelProfile.setProvinceList(provinceList);
                        adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, provinceList);
                        mProvince.setAdapter(adapterProvince);
                    }
                }
            }
        });

        //User must be enter this profile data
        mProvince = rootView.findViewById(R.id.provinceText);
        mProvince.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setProvince(mProvince.getText().toString()));
            }

            // Same uppercase and clearing rules as the country watcher, one level down; a matching
            // province loads its districts.
            public void afterTextChanged(Editable s) {
                boolean provinceMatch = false;

                String result = s.toString();
                if (!result.equals(result.toUpperCase())) {
                    result = result.toUpperCase();
                    mProvince.setText(result);
                    mProvince.setSelection(mProvince.getText().length());
                }

                // An empty province clears and disables district, sub-district, address and zip;
                // the district watcher then runs its own clearing too.
                if (TextUtils.isEmpty(mProvince.getText().toString())) {
                    //clear district text and disable district text
                    mDistrict.getText().clear();
                    mDistrict.setEnabled(false);

                    //clear sub district text and disable sub district text
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);

                    //clear address text and disable address text
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);

                    //clear zip text and disable zip text
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else {
                    mDistrict.setEnabled(true);
                }

                if (!TextUtils.isEmpty(mProvince.getText().toString())) {
                    // With no province list at all, as after recreation when none was stored, the
                    // district list is fetched straight from the typed text without a match check.
                    if (provinceList != null) {
                        if (!provinceList.isEmpty()) {
                            for (int i = 0; i < provinceList.size(); i++) {
                                if (mProvince.getText().toString().equals(provinceList.get(i).toUpperCase())) {
                                    provinceMatch = true;
                                    DistrictList(mProvince.getText().toString());
                                    break;
                                }
                            }
                        }

                        if (!provinceMatch) {
                            districtList = new ArrayList<>();
                            modelProfile.setDistrictList(districtList);
                            adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, districtList);
                            mDistrict.setAdapter(adapterDistrict);
                        }
                    } else {
                        DistrictList(mProvince.getText().toString());
                    }
                }
            }
        });

        //User must be enter this profile data
        mDistrict = rootView.findViewById(R.id.districtText);
        mDistrict.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setDistrict(mDistrict.getText().toString()));
            }

            // District counterpart of the province watcher: a matching district loads its
            // sub-districts, a non-matching one empties the sub-district adapter.
            public void afterTextChanged(Editable s) {
                boolean districtMatch = false;

                String result = s.toString();
                if (!result.equals(result.toUpperCase())) {
                    result = result.toUpperCase();
                    mDistrict.setText(result);
                    mDistrict.setSelection(mDistrict.getText().length());
                }

                if (TextUtils.isEmpty(mDistrict.getText().toString())) {
                    //clear sub district text and disable sub district text
                    mSubDistrict.getText().clear();
                    mSubDistrict.setEnabled(false);

                    //clear address text and disable address text
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);

                    //clear zip text and disable zip text
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else {
                    mSubDistrict.setEnabled(true);
                }

                if (!TextUtils.isEmpty(mDistrict.getText().toString())) {
                    // As above, a null district list skips the match check and fetches
                    // sub-districts from the typed text directly.
                    if (districtList != null) {
                        if (!districtList.isEmpty()) {
                            for (int i = 0; i < districtList.size(); i++) {
                                if (mDistrict.getText().toString().equals(districtList.get(i).toUpperCase())) {
                                    districtMatch = true;
                                    SubDistrictList(mDistrict.getText().toString());
                                    break;
                                }
                            }
                        }

                        if (!districtMatch) {
                            subDistrictList = new ArrayList<>();
                            modelProfile.setSubDistrictList(subDistrictList);
                            adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subDistrictList);
                            mSubDistrict.setAdapter(adapterSubDistrict);
                        }
                    } else {
                        SubDistrictList(mDistrict.getText().toString());
                    }
                }
            }
        });

        //User must be enter this profile data
        mSubDistrict = rootView.findViewById(R.id.subDistrictText);
        mSubDistrict.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setSubdistrict(mSubDistrict.getText().toString()));
            }

            // The sub-district is the last lookup level, so this watcher only uppercases and
            // enables or disables address and zip.
            public void afterTextChanged(Editable s) {

                String result = s.toString();
                if (!result.equals(result.toUpperCase())) {
                    result = result.toUpperCase();
                    mSubDistrict.setText(result);
                    mSubDistrict.setSelection(mSubDistrict.getText().length());
                }

                if (TextUtils.isEmpty(mSubDistrict.getText().toString())) {

                    //clear address text and disable address text
                    mAddress.getText().clear();
                    mAddress.setEnabled(false);

                    //clear zip text and disable zip text
                    mZip.getText().clear();
                    mZip.setEnabled(false);
                } else {
                    mAddress.setEnabled(true);
                    mZip.setEnabled(true);
                }
            }
        });

        //focus sub district text listener
        mSubDistrict.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // On focus gain the current sub-district is remembered; on loss, address and zip are
            // cleared when the text differs from it. For example focusing on "A", changing it to
            // "B" and leaving clears both fields, while leaving it at "A" keeps them.
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    Log.i(TAG, "SubDistrict focus loosed");
                    // The stored value is uppercased to match the field's forced uppercase text;
                    // it is only updated on focus gain when the field is not empty, so an earlier
                    // value can remain.
                    if (!mSubDistrict.getText().toString().equals(mSubDistrictOnFocus.toUpperCase())) {
                        mAddress.getText().clear();
                        mZip.getText().clear();
                    }
                } else {
                    Log.i(TAG, "SubDistrict focused");
                    if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {
                        mSubDistrictOnFocus = mSubDistrict.getText().toString();
                    }
                }
            }
        });

        //User must be enter this profile data
        mAddress = rootView.findViewById(R.id.addressText);
        mAddress.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setAddress(mAddress.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //User doesn't need enter this profile data
        mZip = rootView.findViewById(R.id.zipText);
        mZip.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setZip(mZip.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //Edit text location imageview
        mLocation = rootView.findViewById(R.id.locationImageView);
        // Opens the map with the office name, a joined address and the current coordinates; the
        // pick returns through latLntResultLauncher.
        mLocation.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Joined most specific first, for example "12 MAIN RD, SUB, DIST, PROV, COUNTRY",
                // with empty fields leaving empty slots between commas.
                String totalAddress = mAddress.getText().toString() + ", " + mSubDistrict.getText().toString() + ", " + mDistrict.getText().toString() + ", " + mProvince.getText().toString() + ", " + mCountry.getText().toString();

                Intent intent = MapsActivity.newIntent(getActivity(), mOfficename.getText().toString(), totalAddress, mLatitude, mLongitude);
                latLntResultLauncher.launch(intent);
            }
        });

        //User must be enter this profile data
        mPhoneNumber = rootView.findViewById(R.id.phoneNumberText);
        // Stores the number in the profile with a leading '+' while the user types, without
        // changing the text shown in the field.
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            private int charCount;
            private String phoneNumber;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Trimmed length before the edit, compared in onTextChanged to tell typing apart
                // from deleting.
                charCount = mPhoneNumber.getText().toString().trim().length();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                changeProfile(
                        profile -> {
                            // Deleting stores the text unchanged, for example "66" stays "66";
                            // typing past one character adds '+', so "66" becomes "+66"; a single
                            // typed character such as "6" is stored as is.
                            if (charCount > mPhoneNumber.getText().toString().trim().length()) {
                                phoneNumber = mPhoneNumber.getText().toString().trim();
                            } else if (charCount < mPhoneNumber.getText().toString().trim().length()) {
                                if (mPhoneNumber.getText().toString().trim().length() > 1) {
                                    if (mPhoneNumber.getText().toString().trim().charAt(0) != '+') {
                                        phoneNumber = "+" + mPhoneNumber.getText().toString().trim();
                                    } else {
                                        phoneNumber = mPhoneNumber.getText().toString().trim();
                                    }
                                } else {
                                    phoneNumber = mPhoneNumber.getText().toString().trim();
                                }
                            } else {
                                phoneNumber = mPhoneNumber.getText().toString().trim();
                            }
                            profile.setPhonenumber(phoneNumber);
                        });
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //Button mobile unlock
        mUnlockMobile = rootView.findViewById(R.id.unLockMobileImage);
        // The phone field is locked while the number is verified; unlocking first asks for the
        // account password.
        mUnlockMobile.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                passwordUnlock("mobile");
            }
        });

        //Button mobile
        mMobileImage = rootView.findViewById(R.id.mobileImage);
        mMobileImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Pins the current orientation so rotation does not recreate the screen during
                // verification; UpdateAuthDataFunction returns it to sensor orientation after a
                // successful update.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                // Reads the '+'-prefixed number from the cached profile rather than the field
                // text; the observer is expected to deliver the current profile at registration,
                // before the check below.
                modelProfile.getEditProfile().observe(getActivity(),
                        profile -> mPhoneNumberHolder = profile.getPhonenumber());

                // A '0' right after the leading '+' is refused, for example "+0812345678", while
                // "+66812345678" goes on to the device check.
                if (mPhoneNumberHolder.length() > 1 && mPhoneNumberHolder.charAt(1) == '0') {
                    Toast.makeText(getActivity(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    mPhoneNumber.requestFocus();
                    mPhoneNumber.selectAll();
                } else {
                    CheckDeviceFunction("mobile", mPhoneNumberHolder);
                }
            }
        });

        //Button country code
        mCountryCode = rootView.findViewById(R.id.countryCodeImage);
        mCountryCode.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Marks the dialog as open so the result listener is registered again if the
                // screen is recreated before a code is chosen.
                isCountryCode = true;
                FragmentManager fragmentManager = getParentFragmentManager();
                DialogFragment dialog = CountryCodeFragment.newInstance("editprofile");
                resultCountryCode(fragmentManager);
                // The listener is registered before the dialog is shown so the result cannot
                // arrive without one.
                dialog.show(fragmentManager, DIALOG_PASSWORD);
            }
        });

        //User must be enter this profile data
        mEmail = rootView.findViewById(R.id.emailText);
        mEmail.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeProfile(profile -> profile.setEmail(mEmail.getText().toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //Button email unlock
        mUnlockEmail = rootView.findViewById(R.id.unLockEmailImage);
        mUnlockEmail.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                passwordUnlock("email");
            }
        });

        //Button email
        mEmailImage = rootView.findViewById(R.id.emailImage);
        // Email counterpart of the mobile button: pins orientation, reads the email from the
        // cached profile and starts the device check only when the format is valid.
        mEmailImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                modelProfile.getEditProfile().observe(getActivity(), profile -> mEmailHolder = profile.getEmail());

                // isEmailProfileValid uses a regular expression check; a failed match only shows a
                // toast and sends nothing.
                if (isEmailProfileValid(mEmailHolder)) {
                    CheckDeviceFunction("email", mEmailHolder);
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                }
            }
        });


        //Button update
        mUpdate = rootView.findViewById(R.id.updateButton);

        // Adding click listener
        mUpdate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                // Fills the holder fields and the two flags that the checks below read.
                CheckEditTextIsEmptyOrNot();

                if (hasCheckEditText) {

                    // isPhoneNumber is false when the second character is '0', the same rule used
                    // by the mobile button.
                    if (isPhoneNumber) {
                        UpdateProfileFunction(mFirstNameHolder, mLastNameHolder, mOfficeNameHolder, mCountryHolder, mProvinceHolder, mDistrictHolder, mSubDistrictHolder,
                                mAddressHolder, mZipHolder, mPhoneNumberHolder, mEmailHolder);
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                        mPhoneNumber.requestFocus();
                        mPhoneNumber.selectAll();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.blank_profile, Toast.LENGTH_LONG).show();
                }
            }
        });

        //ProgressBar
        mProgressBar = rootView.findViewById(R.id.progressBar);

        // On recreation the saved flags are restored, the country and province adapters
        // reattached, the form refilled from the cached profile, and listeners for any open dialog
        // registered again.
        if (savedInstanceState != null) {
            mConnection = savedInstanceState.getBoolean(CONNECTION);
            hasUnlockMobile = savedInstanceState.getBoolean(UNLOCK_MOBILE);
            hasUnlockEmail = savedInstanceState.getBoolean(UNLOCK_EMAIL);
            isMobileVerified = savedInstanceState.getBoolean(MOBILE_VERIFICATION);
            isEmailVerified = savedInstanceState.getBoolean(EMAIL_VERIFICATION);
            isCountryCode = savedInstanceState.getBoolean(COUNTRY_CODE);

            // The country adapter was built in onCreate from the restored list.
            mCountry.setAdapter(adapterCountry);
            mProvince.setAdapter(adapterProvince);
            // updateUI runs with the current profile and again each time the profile LiveData
            // changes.
            modelProfile.getEditProfile().observe(getActivity(), profile -> this.updateUI(profile));

            // The OTP dialog is restored by the fragment manager on its own, but this fragment's
            // listener is not, so it is registered again while the flag shows a result is still
            // pending.
            if (isMobileVerified) {
                FragmentManager fragmentManager = getParentFragmentManager();
                resultMobileVerification(fragmentManager);
            }

            if (isEmailVerified) {
                FragmentManager fragmentManager = getParentFragmentManager();
                resultEmailVerification(fragmentManager);
            }

            if (isCountryCode) {
                FragmentManager fragmentManager = getParentFragmentManager();
                resultCountryCode(fragmentManager);
            }

        } else {
            // First creation: no unlocks, no pending dialogs, then the profile download starts.
            mConnection = false;
            hasUnlockMobile = false;
            hasUnlockEmail = false;
            isMobileVerified = false;
            isEmailVerified = false;
            isCountryCode = false;

            // edit profile service
            EditProfileFunction(mApiKey);
        }

        // Applies the unlock flags after either branch; when the profile arrives, updateUI sets
        // the fields' enabled state again from the verification flags.
        if (hasUnlockMobile) {
            //User can edit mobile number field
            mPhoneNumber.setEnabled(true);
        } else {
            //User can't edit mobile number field
            mPhoneNumber.setEnabled(false);
        }

        if (hasUnlockEmail) {
            //User can edit email field
            mEmail.setEnabled(true);
        } else {
            //User can't edit email field
            mEmail.setEnabled(false);
        }

        return rootView;
    }

    /**
     * Only the six flags are saved here; form contents and lists survive in the view model
     * instead.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(CONNECTION, mConnection);
        outState.putBoolean(UNLOCK_MOBILE, hasUnlockMobile);
        outState.putBoolean(UNLOCK_EMAIL, hasUnlockEmail);
        outState.putBoolean(MOBILE_VERIFICATION, isMobileVerified);
        outState.putBoolean(EMAIL_VERIFICATION, isEmailVerified);
        outState.putBoolean(COUNTRY_CODE, isCountryCode);
    }

    // apply a field's text to the loaded profile now, without adding an observer per keystroke
    private void changeProfile(Observer<EditProfile> change) {
        // Before the profile has loaded getValue returns null and the edit is not stored;
        // otherwise the change is applied to the profile object directly.
        EditProfile profile = modelProfile.getEditProfile().getValue();
        if (profile != null) {
            change.onChanged(profile);
        }
    }

    /**
     * Posts the chosen coordinates along with the address fields and shows a toast with the
     * outcome.
     */
    public void UpdateLatLntFunction(final String country, final String province, final String district, final String sub_district, final String address,
                                     final String latitude, final String longitude) {

        class UpdateLatLntClass extends AsyncTask<String, Void, String> {

            protected String doInBackground(String... params) {

                // Passing input parameters to network request.
                String coun = params[0];
                String prov = params[1];
                String dist = params[2];
                String subdist = params[3];
                String addr = params[4];
                String latt = params[5];
                String lnt = params[6];

                // Cleared because the map still holds the keys of whichever POST ran before.
                mHashMap.clear();
                mHashMap.put("country", coun);
                mHashMap.put("province", prov);
                mHashMap.put("district", dist);
                mHashMap.put("sub_district", subdist);
                mHashMap.put("address", addr);
                mHashMap.put("latitude", latt);
                mHashMap.put("longitude", lnt);
                mHashMap.put("api_key", mApiKey);

                try {
                    // Sending request with post method by passing parameters.
                    mUpdateLatLnt = httpParse.postRequest(mHashMap, mUrlAddress + updateLatLnt, "POST");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A failed request leaves mConnection false, and onPostExecute then shows nothing.
                mConnection = httpParse.isRequestUrl;
                return mUpdateLatLnt;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                //Check Update Location
                if (mConnection) {
                    // Only this exact string counts as success; any other response text is shown
                    // to the user as is.
                    if (checkResult.equals("Update location is success")) {
                        Toast.makeText(getActivity(), R.string.update_location_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), checkResult, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        UpdateLatLntClass updateLatLntWorker = new UpdateLatLntClass();

        updateLatLntWorker.execute(country, province, district, sub_district, address, latitude, longitude);
    }

    /**
     * Copies every field into its holder, adds '+' to the phone number and sets hasCheckEditText
     * only when every required field is filled; last name and zip may stay empty.
     */
    private void CheckEditTextIsEmptyOrNot() {

        mFirstNameHolder = mFirstname.getText().toString();
        mLastNameHolder = mLastname.getText().toString();
        mOfficeNameHolder = mOfficename.getText().toString();
        mCountryHolder = mCountry.getText().toString();
        mProvinceHolder = mProvince.getText().toString();
        mDistrictHolder = mDistrict.getText().toString();
        mSubDistrictHolder = mSubDistrict.getText().toString();
        mAddressHolder = mAddress.getText().toString();
        mZipHolder = mZip.getText().toString();
        mPhoneNumberHolder = mPhoneNumber.getText().toString();
        if (!TextUtils.isEmpty(mPhoneNumberHolder)) {
            // For example "66812345678" becomes "+66812345678", while "+66812345678" is left as it
            // is.
            if (mPhoneNumberHolder.charAt(0) != '+') {
                mPhoneNumberHolder = "+" + mPhoneNumberHolder;
            }
        }
        mEmailHolder = mEmail.getText().toString();

        // Any one empty required field, for example a blank address, makes hasCheckEditText false
        // and leaves isPhoneNumber untouched.
        if (TextUtils.isEmpty(mFirstNameHolder) || TextUtils.isEmpty(mOfficeNameHolder) || TextUtils.isEmpty(mCountryHolder)
                || TextUtils.isEmpty(mProvinceHolder) || TextUtils.isEmpty(mDistrictHolder) || TextUtils.isEmpty(mSubDistrictHolder)
                || TextUtils.isEmpty(mAddressHolder) || TextUtils.isEmpty(mPhoneNumberHolder) || TextUtils.isEmpty(mEmailHolder)) {

            hasCheckEditText = false;

        } else {

            hasCheckEditText = true;

            if (TextUtils.isEmpty(mLastNameHolder)) {
                mLastNameHolder = "";
            }

            if (TextUtils.isEmpty(mZipHolder)) {
                mZipHolder = "";
            }

            // For example "+0812" has '0' as its second character and gives false, while "+6681"
            // gives true; a single "+" gives true because its length is 1.
            if (mPhoneNumberHolder.length() > 1 && mPhoneNumberHolder.charAt(1) == '0') {
                isPhoneNumber = false;
            } else {
                isPhoneNumber = true;
            }
        }
    }

    // result from the country code dialog
    private void resultCountryCode(FragmentManager fragmentManager) {
        // Registered with this fragment as lifecycle owner, so the listener is removed when the
        // fragment is destroyed and must be set again after recreation.
        fragmentManager.setFragmentResultListener(REQUEST_COUNTRYCODE, this, new FragmentResultListener() {
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                String countryCode = bundle.getString("countryCode");
                // The chosen code replaces the whole phone field text, for example "+66", with the
                // cursor placed after it so the user types the rest.
                mPhoneNumber.setText(countryCode);
                mPhoneNumber.requestFocus();
                mPhoneNumber.setSelection(mPhoneNumber.getText().toString().length());

                isCountryCode = false;
            }
        });
    }

    /**
     * Downloads the profile for the API key and, when the request succeeded, hands the response to
     * the view model, which then drives updateUI.
     */
    private void EditProfileFunction(final String apiKey) {

        class EditProfileClass extends AsyncTask<String, Void, String> {

            protected String doInBackground(String... params) {

                String apiKey = params[0];

                // Sending edit profile request url to php rest service file and getting response as string.
                mGetProfile = httpParse.updateRequest(editProfile + apiKey, mUrlAddress, "GET");

                // mConnection records whether the GET reached the service; only then is the
                // response stored.
                mConnection = httpParse.isRequestUrl;
                return mGetProfile;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                // Without a connection the view model keeps whatever profile it had, possibly
                // none.
                if (mConnection) {
                    modelProfile.setEditProfile(checkResult);
                }

                // A screen recreated while loading observes the model itself.
                if (isAdded()) {
                    // From here on every change to the profile LiveData refills the form.
                    modelProfile.getEditProfile().observe(getActivity(), profile -> updateUI(profile));
                }
            }
        }

        EditProfileClass profileWorker = new EditProfileClass();

        profileWorker.execute(apiKey);
    }

    /**
     * Copies every profile field into the form and sets the lock state of phone and email from the
     * verification flags.
     */
    private void updateUI(EditProfile editProfile) {

        String username = editProfile.getUsername();
        mUsername.setText(username);

        String firstName = editProfile.getFirstname();
        mFirstname.setText(firstName);

        String lastName = editProfile.getLastname();
        mLastname.setText(lastName);

        String officeName = editProfile.getOfficename();
        mOfficename.setText(officeName);

        String countryName = editProfile.getCountry();
        // Each setText fires that field's watcher, so setting the country before the province
        // enables the province field and starts the province download; the cascade order of these
        // calls matters.
        mCountry.setText(countryName);

        String provinceName = editProfile.getProvince();
        mProvince.setText(provinceName);

        String districtName = editProfile.getDistrict();
        mDistrict.setText(districtName);

        String subDistrict = editProfile.getSubdistrict();
        mSubDistrict.setText(subDistrict);

        String address = editProfile.getAddress();
        mAddress.setText(address);

        String zip = editProfile.getZip();
        mZip.setText(zip);

        mLatitude = editProfile.getLatitude();
        mLongitude = editProfile.getLongitude();

        // Same tint rule as the map result: a coordinate outside the valid range shows blue.
        if (mLatitude > 90 || mLongitude > 180) {
            ImageViewCompat.setImageTintList(mLocation, ColorStateList.valueOf(getResources().getColor(R.color.blue_501)));
        } else {
            ImageViewCompat.setImageTintList(mLocation, ColorStateList.valueOf(getResources().getColor(R.color.green_300)));
        }

        String phoneNumber = editProfile.getPhonenumber();
        mPhoneNumber.setText(phoneNumber);

        String email = editProfile.getEmail();
        mEmail.setText(email);

        // setText moves the cursor to the start, so the field that has focus gets its cursor put
        // back at the end.
        if (mFirstname.hasFocus()) {
            mFirstname.setSelection(mFirstname.getText().length());
        } else if (mLastname.hasFocus()) {
            mLastname.setSelection(mLastname.getText().length());
        } else if (mOfficename.hasFocus()) {
            mOfficename.setSelection(mOfficename.getText().length());
        } else if (mCountry.hasFocus()) {
            mCountry.setSelection(mCountry.getText().length());
        } else if (mProvince.hasFocus()) {
            mProvince.setSelection(mProvince.getText().length());
        } else if (mDistrict.hasFocus()) {
            mDistrict.setSelection(mDistrict.getText().length());
        } else if (mSubDistrict.hasFocus()) {
            mSubDistrict.setSelection(mSubDistrict.getText().length());
        } else if (mAddress.hasFocus()) {
            mAddress.setSelection(mAddress.getText().length());
        } else if (mZip.hasFocus()) {
            mZip.setSelection(mZip.getText().length());
        } else if (mPhoneNumber.hasFocus()) {
            mPhoneNumber.setSelection(mPhoneNumber.getText().length());
        } else if (mEmail.hasFocus()) {
            mEmail.setSelection(mEmail.getText().length());
        }

        // A value of 1 means the number is verified: the field and verify button are locked, the
        // unlock icon is active and the country code picker is disabled; any other value makes the
        // number editable.
        if (editProfile.isMobileAuth() == 1) {
            mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verified));
            mMobileImage.setEnabled(false);
            mPhoneNumber.setEnabled(false);
            mUnlockMobile.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
            mUnlockMobile.setEnabled(true);
            mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code_disable));
            mCountryCode.setEnabled(false);
        } else {
            mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verify));
            mMobileImage.setEnabled(true);
            mPhoneNumber.setEnabled(true);
            mUnlockMobile.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_disable));
            mUnlockMobile.setEnabled(false);
            mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code));
            mCountryCode.setEnabled(true);
        }

        // The same rule for email, without a country code picker.
        if (editProfile.isEmailAuth() == 1) {
            mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verified));
            mEmailImage.setEnabled(false);
            mUnlockEmail.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
            mUnlockEmail.setEnabled(true);
            mEmail.setEnabled(false);
        } else {
            mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verify));
            mEmailImage.setEnabled(true);
            mUnlockEmail.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_disable));
            mUnlockEmail.setEnabled(false);
            mEmail.setEnabled(true);
        }
    }

    /**
     * Fetches the country names once, as a JSON array of strings, and fills the list the country
     * watcher matches against.
     */
    private void CountryList() {

        class CountryClass extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // The response string is handed straight to the JSON parser in onPostExecute.
                mCountryList = httpParse.updateRequest("CountryList.php", mUrlAddress, "GET");
                return mCountryList;
            }

            @Override
            protected void onPostExecute(String countryList) {
                super.onPostExecute(countryList);

                //Populate the names of the country to list country
                try {
                    JSONArray jsonArray = new JSONArray(countryList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Appends to the list created in onCreate, so the instance held by the
                        // view model and the adapter is the same one.
                        EditProfileFragment.this.countryList.add(jsonArray.getString(i));
                    }
                    modelProfile.setCountryList(EditProfileFragment.this.countryList);
                    // The list is stored in the view model before this check, so it survives even
                    // when the view is already gone and no adapter can be attached.
                    if (!isAdded()) {
                        return;
                    }

                    //country list adapter
                    adapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, EditProfileFragment.this.countryList);

                    //adapter country list
                    mCountry.setAdapter(adapterCountry);
                } catch (JSONException e) {
                    // A response that is not a JSON array, as when the request failed, leaves the
                    // list empty and no adapter is set.
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }

        CountryClass countryWorker = new CountryClass();

        countryWorker.execute();
    }

    /**
     * Fetches the provinces of a country and drops the typed province, with everything below it,
     * when it is not among them.
     */
    private void ProvinceList(final String country) {

        class ProvinceClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Passing input parameters to network request.
                String provinceCountry = strings[0];

                // Sending country request url to php rest service file and getting response as string.
                mProvinceList = httpParse.updateRequest("ProvinceList.php?country=" + provinceCountry, mUrlAddress, "GET");
                return mProvinceList;
            }

            @Override
            protected void onPostExecute(String provinceList) {
                super.onPostExecute(provinceList);

                // A fresh list each time, so the previous adapter keeps its own list untouched.
                EditProfileFragment.this.provinceList = new ArrayList<>();

                //Load the names of the province to list province and check matching
                boolean provinceEmpty = true;
                boolean provinceMatch = false;
                // An empty province field skips the match check and never triggers clearing.
                if (!TextUtils.isEmpty(mProvince.getText().toString())) {
                    provinceEmpty = false;
                }
                try {
                    JSONArray jsonArray = new JSONArray(provinceList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        EditProfileFragment.this.provinceList.add(jsonArray.getString(i));
                        if (!provinceEmpty) {
                            if (mProvince.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                provinceMatch = true;
                            }
                        }
                    }
                    // For example after the country changes, a province left from the old country
                    // that is missing from the new list is cleared, and so are district,
                    // sub-district, address and zip.
                    if (!provinceEmpty && !provinceMatch) {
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
                    // Stored before the adapter is set, so a recreated screen gets this list from
                    // the view model.
                    modelProfile.setProvinceList(EditProfileFragment.this.provinceList);

                    //province list adapter
                    adapterProvince = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, EditProfileFragment.this.provinceList);

                    //adapter province list
                    mProvince.setAdapter(adapterProvince);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }

        ProvinceClass provinceWorker = new ProvinceClass();

        provinceWorker.execute(country);
    }

    /**
     * District level of the cascade, with the same load, match and clear steps as ProvinceList.
     */
    private void DistrictList(final String province) {

        class DistrictClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Passing input parameters to network request.
                String districtProvince = strings[0];

                // Sending province request url to php rest service file and getting response as string.
                mDistrictList = httpParse.updateRequest("DistrictList.php?province=" + districtProvince, mUrlAddress, "GET");
                // Logs the raw district response.
                Log.i(TAG, mDistrictList);

                return mDistrictList;
            }

            @Override
            protected void onPostExecute(String districtList) {
                super.onPostExecute(districtList);

                EditProfileFragment.this.districtList = new ArrayList<>();

                //Load the names of the district to list district and check matching
                boolean districtEmpty = true;
                boolean districtMatch = false;
                if (!TextUtils.isEmpty(mDistrict.getText().toString())) {
                    districtEmpty = false;
                }
                try {
                    JSONArray jsonArray = new JSONArray(districtList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        EditProfileFragment.this.districtList.add(jsonArray.getString(i));
                        if (!districtEmpty) {
                            if (mDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                districtMatch = true;
                            }
                        }
                    }
                    // A district missing from the province's list is cleared along with everything
                    // below it.
                    if (!districtEmpty && !districtMatch) {
                        mDistrict.getText().clear();
                        mSubDistrict.getText().clear();
                        mSubDistrict.setEnabled(false);
                        mAddress.getText().clear();
                        mAddress.setEnabled(false);
                        mZip.getText().clear();
                        mZip.setEnabled(false);
                    }
                    modelProfile.setDistrictList(EditProfileFragment.this.districtList);

                    //district list adapter
                    adapterDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, EditProfileFragment.this.districtList);

                    //adapter district list
                    mDistrict.setAdapter(adapterDistrict);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }

        DistrictClass districtWorker = new DistrictClass();

        districtWorker.execute(province);
    }

    /**
     * Sub-district level of the cascade; a sub-district not in the new list is cleared together
     * with address and zip.
     */
    private void SubDistrictList(final String district) {

        class SubDistrictClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Passing input parameters to network request.
                String subDistrict = strings[0];

                // Sending district request url to php rest service file and getting response as string.
                mSubDistrictList = httpParse.updateRequest("SubDistrictList.php?district=" + subDistrict, mUrlAddress, "GET");

                return mSubDistrictList;
            }

            @Override
            protected void onPostExecute(String subDistrictList) {
                super.onPostExecute(subDistrictList);

                EditProfileFragment.this.subDistrictList = new ArrayList<>();

                //Load the names of the sub district to list sub district and check matching
                boolean subDistrictEmpty = true;
                boolean subDistrictMatch = false;
                if (!TextUtils.isEmpty(mSubDistrict.getText().toString())) {
                    subDistrictEmpty = false;
                }
                try {
                    JSONArray jsonArray = new JSONArray(subDistrictList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        EditProfileFragment.this.subDistrictList.add(jsonArray.getString(i));
                        if (!subDistrictEmpty) {
                            if (mSubDistrict.getText().toString().equals(jsonArray.getString(i).toUpperCase())) {
                                subDistrictMatch = true;
                            }
                        }
                    }
                    if (!subDistrictEmpty && !subDistrictMatch) {
                        mSubDistrict.getText().clear();
                        mAddress.getText().clear();
                        mAddress.setEnabled(false);
                        mZip.getText().clear();
                        mZip.setEnabled(false);
                    }
                    modelProfile.setSubDistrictList(EditProfileFragment.this.subDistrictList);

                    //sub district list adapter
                    adapterSubDistrict = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, EditProfileFragment.this.subDistrictList);

                    //adapter sub district list
                    mSubDistrict.setAdapter(adapterSubDistrict);

                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }

        SubDistrictClass subDistrictWorker = new SubDistrictClass();

        subDistrictWorker.execute(district);
    }

    /**
     * Opens the password dialog for "mobile" or "email"; the dialog returns the option as "id"
     * along with the password, and a non-empty password goes to UnlockFunction.
     */
    private void passwordUnlock(String option) {

        FragmentManager fragmentManager = getParentFragmentManager();
        DialogFragment dialog = PasswordUnlockFragment.newInstance(option);

        fragmentManager.setFragmentResultListener(REQUEST_UNLOCK, this, new FragmentResultListener() {
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                String option = bundle.getString("id");
                String unlockPassword = bundle.getString("unlockPassword");

                // An empty password sends no request and only shows a toast.
                if (!TextUtils.isEmpty(unlockPassword)) {
                    UnlockFunction(unlockPassword, option);
                } else {
                    Toast.makeText(getActivity(), R.string.blank_password_mobile, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Shown after the listener is registered so the result is caught.
        dialog.show(fragmentManager, DIALOG_PASSWORD);
    }

    /**
     * Starts Firebase phone verification for the profile's number; the progress bar replaces the
     * Update button until a callback arrives.
     */
    private void otpSend() {

        mProgressBar.setVisibility(View.VISIBLE);
        mUpdate.setVisibility(View.GONE);
        // Callbacks stored in a field so the verification request below can reference them.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Only logs the credential; the flow continues through the OTP dialog and its
                // result listener.
                Log.i(TAG, "Phone credential " + credential.toString());
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                mProgressBar.setVisibility(View.GONE);
                mUpdate.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            // Receives the verification id that, together with the code the user types, forms the
            // credential; the flag is set so the listener is registered again if the screen is
            // recreated before the code is entered.
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                mProgressBar.setVisibility(View.GONE);
                mUpdate.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();

                isMobileVerified = true;

                FragmentManager fragmentManager = getParentFragmentManager();
                DialogFragment dialog = OTPFragment.newInstance(mPhoneNumberHolder, verificationId, "mobile", "profile");
                resultMobileVerification(fragmentManager);
                dialog.show(fragmentManager, DIALOG_OTP);
            }
        };
        // Firebase expects the number in international form starting with '+', which is why the
        // profile value carries that prefix; the code request expires after 60 seconds.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(mPhoneNumberHolder)               // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(getActivity())                 // Activity (for callback binding)
                        .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                        .build();
        // Returns at once; the outcome arrives later through mCallbacks.
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    // result from the mobile OTP dialog
    private void resultMobileVerification(FragmentManager fragmentManager) {
        // Turns the dialog's verification id and code into a credential and signs in with it.
        fragmentManager.setFragmentResultListener(REQUEST_MOBILE_VERIFICATION, this, new FragmentResultListener() {

            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                String verificationId = bundle.getString("verification_id");
                String code = bundle.getString("code");
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
                Log.i(TAG, "Phone credential " + credential.toString());

                // Refreshes the number from the cached profile so the server is updated with the
                // number that was verified.
                modelProfile.getEditProfile().observe(getActivity(),
                        profile -> mPhoneNumberHolder = profile.getPhonenumber());

                signInWithPhoneAuthCredential(credential, mPhoneNumberHolder);
                // Clearing the flag stops the listener from being registered again on the next
                // recreation.
                isMobileVerified = false;
            }
        });
    }

    // result from the email OTP dialog
    private void resultEmailVerification(FragmentManager fragmentManager) {
        fragmentManager.setFragmentResultListener(REQUEST_EMAIL_VERIFICATION, this, new FragmentResultListener() {

            // Email counterpart: takes the code from the dialog and checks it with the service
            // against the profile's email.
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                modelProfile.getEditProfile().observe(getActivity(),
                        profile -> mEmailHolder = profile.getEmail());
                String code = bundle.getString("code");

                EmailVerificationFunction(code, mEmailHolder);
                isEmailVerified = false;
            }
        });
    }

    /**
     * Only a successful Firebase sign-in leads to recording the verified number on the server; a
     * failure shows the invalid code message.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential, String phoneNumber) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(
                        new OnCompleteListener<AuthResult>() {

                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // The phone number passed in is the one captured when the dialog
                                // result arrived.
                                if (task.isSuccessful()) {
                                    //update authentication field
                                    UpdateAuthDataFunction("mobile", phoneNumber);
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
    }

    /**
     * Builds a string of decimal digits of the given length using SecureRandom, for example length
     * 6 gives something like "048213"; leading zeros are kept because digits are appended as
     * characters.
     */
    private String randomNumeric(int length) {
        int remaining = length;

        StringBuilder builder = new StringBuilder();
        SecureRandom random = new SecureRandom();

        // Counts down once per character, so exactly length digits are appended.
        while (remaining-- != 0) {
            int character = random.nextInt(NUMERIC_STRING.length());
            builder.append(NUMERIC_STRING.charAt(character));
        }

        return (builder.toString());
    }

    // verify email
    private boolean isEmailProfileValid(String email) {
        String E_MAIL_REGEX = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        // Case-insensitive, so the [A-Z] part also accepts lowercase endings such as ".com".
        Pattern pattern = Pattern.compile(E_MAIL_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Posts every profile field and moves on according to the server's reply: finished profile,
     * verification still needed, or a message to show.
     */
    private void UpdateProfileFunction(final String firstName, final String lastName, final String officeName, final String country, final String province,
                                       final String district, final String subDistrict, final String address, final String zip, final String phone_number, final String email) {

        // The progress dialog opened in onPreExecute is closed in onPostExecute whatever the
        // reply.
        class UpdateProfileClass extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Showing progress dialog at profile data registration time.
                mProgressDialog = ProgressDialog.show(getActivity(), "Registering Data", null, true, true);
            }

            protected String doInBackground(String... params) {

                // Passing input parameters to network request.
                String fName = params[0];
                String lName = params[1];
                String oName = params[2];
                String cName = params[3];
                String prov = params[4];
                String dist = params[5];
                String subDist = params[6];
                String addr = params[7];
                String zip = params[8];
                String phone = params[9];
                String eMail = params[10];

                // Cleared first because the shared map may still hold the keys of another request.
                mHashMap.clear();
                mHashMap.put("firstname", fName);
                mHashMap.put("lastname", lName);
                mHashMap.put("officename", oName);
                mHashMap.put("country", cName);
                mHashMap.put("province", prov);
                mHashMap.put("district", dist);
                mHashMap.put("sub_district", subDist);
                mHashMap.put("address", addr);
                mHashMap.put("zip", zip);
                mHashMap.put("phone_number", phone);
                mHashMap.put("email", eMail);
                mHashMap.put("api_key", mApiKey);

                try {
                    // Sending request with post method by passing parameters.
                    mFinalResult = httpParse.postRequest(mHashMap, mUrlAddress + updateProfile, "POST");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, mFinalResult);
                return mFinalResult;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                // Dismiss the progress dialog after update profile completed.
                mProgressDialog.dismiss();

                // On success this activity is closed and the customer screen started; finish only
                // schedules the end, so getActivity() still returns the activity used to build the
                // next intent.
                if (checkResult.equals("Update Profile Success")) {
                    Toast.makeText(getActivity(), R.string.update_profile_success, Toast.LENGTH_LONG).show();
                    //destroy activity
                    getActivity().finish();
                    //create activity
                    Intent intent = CustomerActivity.newIntent(getActivity());
                    startActivity(intent);
                } else if (checkResult.equals("Continue Verification")) {
                    // When the server still wants verification, the user is sent to the
                    // verification screen with the API key instead.
                    Toast.makeText(getActivity(), R.string.continue_verification, Toast.LENGTH_LONG).show();
                    //destroy activity
                    getActivity().finish();
                    //create activity
                    Intent verificationIntent = VerificationActivity.profileIntent(getActivity(), mApiKey);
                    startActivity(verificationIntent);
                } else {
                    Toast.makeText(getActivity(), checkResult, Toast.LENGTH_LONG).show();
                }
            }
        }

        UpdateProfileClass updateProfileWorker = new UpdateProfileClass();

        updateProfileWorker.execute(firstName, lastName, officeName, country, province, district, subDistrict, address, zip, phone_number, email);
    }

    /**
     * Checks the account password with the service and, on success, makes the phone number or
     * email editable again and marks it unverified in the cached profile.
     */
    private void UnlockFunction(final String password, final String option) {

        class UnlockClass extends AsyncTask<String, Void, String> {

            protected void onPreExecute() {
                super.onPreExecute();
                // Showing progress dialog while unlocking.
                if (option.equals("mobile")) {
                    // The dialog title depends on the option; the dialog can be cancelled by the
                    // user.
                    mProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.unlock_mobile_title), null, true, true);
                } else {
                    mProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.unlock_email_title), null, true, true);
                }
            }

            protected String doInBackground(String... params) {

                // adding password and option to request parameters
                String pass = params[0];
                String unLock = params[1];

                // Cleared first because the shared map may still hold the keys of another request.
                mHashMap.clear();
                mHashMap.put("password", pass);
                mHashMap.put("option", unLock);
                mHashMap.put("api_key", mApiKey);

                try {
                    // Sending request with post method by passing parameters.
                    mUnlockResult = httpParse.postRequest(mHashMap, mUrlAddress + unlockDevice, "POST");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, mUnlockResult);
                return mUnlockResult;
            }

            @Override
            protected void onPostExecute(String checkUnlockResult) {
                super.onPostExecute(checkUnlockResult);

                // Dismiss the progress dialog after complete sending all request.
                mProgressDialog.dismiss();

                // Either success message unlocks; which field is unlocked depends on the option
                // passed in, not on which message came back.
                if (checkUnlockResult.equals("Mobile Number Unlock") || checkUnlockResult.equals("Email Unlock")) {

                    // This toast appears for both options; the email branch then shows its own
                    // toast as well.
                    Toast.makeText(getActivity(), R.string.mobile_unlock, Toast.LENGTH_SHORT).show();

                    if (option.equals("mobile")) {

                        mPhoneNumber.setEnabled(true);
                        mPhoneNumber.requestFocus();
                        mPhoneNumber.setSelection(mPhoneNumber.getText().length());
                        mMobileImage.setEnabled(true);
                        mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verify));
                        mUnlockMobile.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_disable));
                        mUnlockMobile.setEnabled(false);
                        mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code));
                        mCountryCode.setEnabled(true);
                        // Recorded so that a recreated screen starts with the phone field enabled.
                        hasUnlockMobile = true;

                        // Setting the flag to 0 in the cached profile makes a later updateUI show
                        // the number as unverified and editable.
                        modelProfile.getEditProfile().observe(getActivity(),
                                profile -> profile.setIsMobileAuth(0));
                    } else if (option.equals("email")) {

                        Toast.makeText(getActivity(), R.string.email_unlock, Toast.LENGTH_SHORT).show();
                        mEmail.setEnabled(true);
                        mEmail.requestFocus();
                        mEmail.setSelection(mEmail.getText().length());
                        mEmailImage.setEnabled(true);
                        mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verify));
                        mUnlockEmail.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_disable));
                        mUnlockEmail.setEnabled(false);
                        hasUnlockEmail = true;

                        modelProfile.getEditProfile().observe(getActivity(),
                                profile -> profile.setIsEmailAuth(0));
                    }
                } else if (checkUnlockResult.equals("Password Not Match")) {
                    Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), checkUnlockResult, Toast.LENGTH_LONG).show();
                }
            }
        }

        UnlockClass unlockWorker = new UnlockClass();

        unlockWorker.execute(password, option);
    }

    /**
     * Asks the service whether this phone number or email still needs verifying; if so it starts
     * the matching code flow, and if already verified it locks the field.
     */
    private void CheckDeviceFunction(final String option, final String optionId) {

        class CheckDeviceClass extends AsyncTask<String, Void, String> {

            protected String doInBackground(String... params) {

                // Passing option and option id to network request.
                String opt = params[0];
                // Uri.encode escapes characters such as '+' and '@', so "+66812345678" is sent as
                // "%2B66812345678" and reaches the server intact.
                String optId = params[1];
                // Sending device request url to php rest service file and getting response as string.
                mCheckDevice = httpParse.updateRequest(checkDevice + mApiKey + "&option=" + opt + "&optionId=" + Uri.encode(optId), mUrlAddress, "GET");

                mConnection = httpParse.isRequestUrl;
                return mCheckDevice;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                if (mConnection) {
                    // The mobile path sends the code through Firebase; the email path creates a
                    // six-digit code here and passes it to the service.
                    if (checkResult.equals("Need Verification")) {

                        if (option.equals("mobile")) {
                            otpSend();
                        } else if (option.equals("email")) {
                            // For example "048213"; the service receives it as the token in
                            // SendOtpFunction.
                            SendOtpFunction(randomNumeric(6));
                        }
                    } else if (checkResult.equals("Your mobile number has been verified") || checkResult.equals("Your email has been verified")) {

                        // An already verified value is shown as locked, with the unlock icon
                        // active and the unlock flag cleared.
                        if (option.equals("mobile")) {

                            Toast.makeText(getActivity(), R.string.mobile_verified, Toast.LENGTH_SHORT).show();
                            mPhoneNumber.setEnabled(false);
                            mMobileImage.setEnabled(false);
                            mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verified));
                            mUnlockMobile.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
                            mUnlockMobile.setEnabled(true);
                            mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code_disable));
                            mCountryCode.setEnabled(false);
                            hasUnlockMobile = false;
                        } else if (option.equals("email")) {

                            Toast.makeText(getActivity(), R.string.email_verified, Toast.LENGTH_SHORT).show();
                            mEmail.setEnabled(false);
                            mEmailImage.setEnabled(false);
                            mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verified));
                            mUnlockEmail.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
                            mUnlockEmail.setEnabled(true);
                            hasUnlockEmail = false;
                        } else {
                            Toast.makeText(getActivity(), checkResult, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

        CheckDeviceClass checkDeviceWorker = new CheckDeviceClass();

        checkDeviceWorker.execute(option, optionId);
    }

    /**
     * Sends the generated code and the email to the service, then opens the email OTP dialog
     * whenever the request connected, whatever message came back.
     */
    private void SendOtpFunction(final String token) {

        class SendOtpClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
                mUpdate.setVisibility(View.GONE);
            }

            /**
             * The token is all digits and is appended as is; the email is encoded because it
             * contains '@'.
             */
            protected String doInBackground(String... params) {
                // Passing input parameters to network request.
                String token = params[0];

                // Sending otp request url to php rest service file and getting response as string.
                mSendOtp = httpParse.updateRequest(send_otp + mApiKey + "&email=" + Uri.encode(mEmailHolder) + "&token=" + token, mUrlAddress, "GET");

                mConnection = httpParse.isRequestUrl;
                return mSendOtp;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                mProgressBar.setVisibility(View.GONE);
                mUpdate.setVisibility(View.VISIBLE);

                if (mConnection) {
                    // The success text must match exactly, including the trailing period; any
                    // other text is shown to the user but the dialog still opens.
                    if (checkResult.equals("OTP is successfully send.")) {
                        Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), checkResult, Toast.LENGTH_SHORT).show();
                    }

                    // Set before the dialog appears so a recreation while it is open registers the
                    // listener again.
                    isEmailVerified = true;

                    FragmentManager fragmentManager = getParentFragmentManager();
                    // The dialog receives the email and the API key, with "email" and "profile"
                    // telling it which flow it belongs to.
                    DialogFragment dialog = OTPFragment.newInstance(mEmailHolder, mApiKey, "email", "profile");
                    resultEmailVerification(fragmentManager);
                    dialog.show(fragmentManager, DIALOG_OTP);
                }
            }
        }

        SendOtpClass sendOtpWorker = new SendOtpClass();

        sendOtpWorker.execute(token);
    }

    /**
     * Checks the typed code with the service; only the exact valid-code reply goes on to record
     * the email as verified.
     */
    private void EmailVerificationFunction(final String code, final String email) {

        class EmailVerificationClass extends AsyncTask<String, Void, String> {

            protected String doInBackground(String... params) {

                // Passing input parameters to network request.
                String validationCode = params[0];

                // Sending verification code request url to php rest service file and getting response as string.
                mEmailVerification = httpParse.updateRequest(email_verification + mApiKey + "&code=" + validationCode, mUrlAddress, "GET");

                mConnection = httpParse.isRequestUrl;
                return mEmailVerification;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                if (mConnection) {
                    // Exact strings are compared, so a reply differing only in punctuation falls
                    // through to the generic toast.
                    if (checkResult.equals("OTP is valid.")) {
                        UpdateAuthDataFunction("email", email);
                    } else if (checkResult.equals("OTP is not Valid!")) {
                        Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), checkResult, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        EmailVerificationClass emailVerificationWorker = new EmailVerificationClass();

        emailVerificationWorker.execute(code);
    }

    /**
     * Records a verified phone number or email on the server and locks the matching field, then
     * marks it verified in the cached profile.
     */
    private void UpdateAuthDataFunction(final String option, final String optionId) {

        class UpdateAuthDataClass extends AsyncTask<String, Void, String> {

            protected String doInBackground(String... params) {

                // Passing option and option id to network request.
                String opt = params[0];
                String optId = params[1];

                // Sending auth update request url to php rest service file and getting response as string.
                mUpdateAuth = httpParse.updateRequest(updateAuthData + mApiKey + "&option=" + opt + "&optionId=" + Uri.encode(optId), mUrlAddress, "GET");

                // A failed request leaves mConnection false, so the orientation stays pinned and
                // no state changes.
                mConnection = httpParse.isRequestUrl;
                return mUpdateAuth;
            }

            @Override
            protected void onPostExecute(String checkResult) {
                super.onPostExecute(checkResult);

                // Returns the screen to sensor orientation, releasing the pin set by the verify
                // buttons.
                if (mConnection) {
                    //Unlock the orientation
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    // The reply is searched for the word "mobile" first, so a reply containing
                    // both words takes the mobile branch.
                    if (checkResult.indexOf("mobile") >= 0) {
                        Toast.makeText(getActivity(), R.string.mobile_verified, Toast.LENGTH_SHORT).show();
                        mPhoneNumber.setEnabled(false);
                        mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verified));
                        mMobileImage.setEnabled(false);

                        // Setting the flag to 1 in the cached profile makes later updateUI calls
                        // keep the number locked.
                        modelProfile.getEditProfile().observe(getActivity(),
                                profile -> profile.setIsMobileAuth(1));
                    } else if (checkResult.indexOf("email") >= 0) {
                        Toast.makeText(getActivity(), R.string.email_verified, Toast.LENGTH_SHORT).show();
                        mEmail.setEnabled(false);
                        mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verified));
                        mEmailImage.setEnabled(false);

                        modelProfile.getEditProfile().observe(getActivity(),
                                profile -> profile.setIsEmailAuth(1));
                    } else {
                        Toast.makeText(getActivity(), checkResult, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        UpdateAuthDataClass updateAuthDataWorker = new UpdateAuthDataClass();

        updateAuthDataWorker.execute(option, optionId);
    }
}
