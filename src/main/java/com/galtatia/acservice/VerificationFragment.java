/*
 * Lets a user confirm a phone number and an email address before moving on to the customer screen.
 * On first creation it loads the phone and email on file from the server into the two text fields.
 * Tapping the phone icon starts Firebase phone verification, and tapping the email icon asks the
 * server to send a six-digit code generated here. Each path ends in an OTPFragment dialog whose
 * answer comes back through a result listener on the parent fragment manager, and a confirmed code
 * leads to an update request that marks that channel as authenticated and enables Continue. The
 * isMobileVerified, isEmailVerified and isCountryCode flags record which dialog is open so its
 * listener can be registered again after recreation, while isMobileAuth and isEmailAuth drive the
 * icon and button state.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call runs in an AsyncTask subclass declared inside the method that starts it, and
 * each task writes its result back into this fragment's fields; the Continue handler finishes the
 * host activity.
 */
public class VerificationFragment extends Fragment {

    /**
     * Argument keys used by newInstance and profileInstance; whether ARG_USER_ID holds a value is
     * what onCreate uses to mark a registered user.
     */
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_PASSWORD_ID = "password_id";
    private static final String ARG_API_KEY = "api_key";

    /**
     * One HttpParse instance serves every request below, and each background task reads its
     * isRequestUrl field right after the call to decide, through mConnection, whether
     * onPostExecute acts on the reply.
     */
    HttpParse httpParse = new HttpParse();

    private FirebaseAuth mAuth;
    /**
     * Replaced with a new callbacks object on every otpSend call.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    private EditText mMobileNumberET, mEmailIdET;
    private ImageView mCountryCode, mMobileImage, mEmailImage;
    private Button mContinueButton;
    private ProgressBar mProgressBar;

    private UserPreferences mUserPreferences;
    private UserData mUserData;

    /**
     * mMobileNumber is first set from the server reply and is rebuilt with a leading '+' whenever
     * the mobile icon is tapped; mUserId and mPasswordId stay null unless a user id came in
     * through newInstance.
     */
    private String mMobileNumber, mEmailId, mApiKey, mUserId, mPasswordId;
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();

    private static final String TAG = "VerificationFragment";

    /**
     * Keys shared by onSaveInstanceState and onCreate; a key written in one but not read in the
     * other would lose that piece of state on recreation.
     */
    private static final String MOBILE_VERIFICATION = "mobileVerification";
    private static final String EMAIL_VERIFICATION = "emailVerification";
    private static final String API_KEY = "api_key";
    private static final String USER_ID = "userId";
    private static final String PASSWORD_ID = "passwordId";
    private static final String MOBILE_ID = "mobileNumber";
    private static final String EMAIL_ID = "emailId";
    private static final String REGISTERED = "registered";
    private static final String MOBILE_AUTH = "mobileAuth";
    private static final String EMAIL_AUTH = "emailAuth";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String DIALOG_OTP = "DialogOTP";

    /**
     * Written on the worker thread by each doInBackground and read by the matching onPostExecute;
     * when it is false the reply string is ignored entirely.
     */
    private boolean mConnection;
    /**
     * Digits that randomNumeric picks from; index n holds the digit n.
     */
    private static final String NUMERIC_STRING = "0123456789";
    /**
     * isMobileVerified and isEmailVerified are true while an OTP dialog for that channel is open
     * and are cleared when its result arrives; isRegistered decides whether Continue stores user
     * credentials.
     */
    private boolean isMobileVerified, isEmailVerified, isRegistered = false;
    /**
     * isMobileAuth and isEmailAuth become true once the server confirms that channel;
     * isCountryCode is true while the country-code picker is open.
     */
    private boolean isMobileAuth, isEmailAuth, isCountryCode;

    private final String mUrlAddress = "https://api.example:4599/";

    /**
     * Endpoint paths that each end in the api_key query parameter, so callers append the key
     * followed by further '&name=value' pairs and pass the result with mUrlAddress to
     * updateRequest.
     */
    private final String verification = "VerificationService.php?api_key=";
    private final String send_otp = "SendOtpService.php?api_key=";
    private final String email_verification = "EmailVerificationService.php?api_key=";
    private final String updateAuthData = "UpdateAuthService.php?api_key=";

    /**
     * Request keys under which dialog results are delivered through the parent fragment manager;
     * each result listener below registers for exactly one of them.
     */
    public static final String REQUEST_MOBILE_VERIFICATION = "resultMobile";
    public static final String REQUEST_EMAIL_VERIFICATION = "resultEmail";
    public static final String REQUEST_COUNTRYCODE = "resultCountryCode";

    public VerificationFragment() {
        // Required empty public constructor
    }

    /**
     * Used for a user with credentials: the user id marks the fragment as registered, so Continue
     * stores the id, password and API key in UserPreferences.
     */
    public static VerificationFragment newInstance(String userId, String passwordId, String apiKey) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_PASSWORD_ID, passwordId);
        args.putString(ARG_API_KEY, apiKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant without credentials; isRegistered stays false, so Continue opens the customer screen
     * without storing user data.
     */
    public static VerificationFragment profileInstance(String apiKey) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_API_KEY, apiKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPreferences = new UserPreferences(getActivity());

        mAuth = FirebaseAuth.getInstance();
        // On recreation all state comes from the saved bundle instead of the arguments, and the
        // server fetch is not repeated.
        if (savedInstanceState != null) {
            isRegistered = savedInstanceState.getBoolean(REGISTERED);
            if (isRegistered) {
                mUserId = savedInstanceState.getString(USER_ID);
                mPasswordId = savedInstanceState.getString(PASSWORD_ID);
            }
            mApiKey = savedInstanceState.getString(API_KEY);
            mMobileNumber = savedInstanceState.getString(MOBILE_ID);
            mEmailId = savedInstanceState.getString(EMAIL_ID);

            isMobileAuth = savedInstanceState.getBoolean(MOBILE_AUTH);
            isEmailAuth = savedInstanceState.getBoolean(EMAIL_AUTH);

            isMobileVerified = savedInstanceState.getBoolean(MOBILE_VERIFICATION);
            isEmailVerified = savedInstanceState.getBoolean(EMAIL_VERIFICATION);
            isCountryCode = savedInstanceState.getBoolean(COUNTRY_CODE);
            // Result listeners are tied to the previous fragment instance, so each dialog that was
            // open gets its listener registered again; without this a code entered after a
            // rotation would never reach this fragment.
            if (isMobileVerified)
                resultMobileVerification(getParentFragmentManager());
            if (isEmailVerified)
                resultEmailVerification(getParentFragmentManager());
            if (isCountryCode)
                resultCountryCode(getParentFragmentManager());
        } else {
            // Needs non-null arguments, which holds for instances built by newInstance or
            // profileInstance; a null user id means the profile variant.
            if (getArguments().getString(ARG_USER_ID) != null) {
                mUserId = getArguments().getString(ARG_USER_ID);
                mPasswordId = getArguments().getString(ARG_PASSWORD_ID);
                isRegistered = true;
            }
            mApiKey = getArguments().getString(ARG_API_KEY);

            isMobileAuth = false;
            isEmailAuth = false;
            isMobileVerified = false;
            isEmailVerified = false;
            isCountryCode = false;

            // Its onPostExecute writes into the EditTexts, so it relies on onCreateView having run
            // by the time the reply arrives.
            GetVerificationDataFunction();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_verification, container, false);

        mMobileNumberET = view.findViewById(R.id.phoneNumberText);
        mEmailIdET = view.findViewById(R.id.emailText);
        mMobileImage = view.findViewById(R.id.mobileImage);
        mMobileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the current orientation while verification runs, so a rotation does not
                // recreate the screen mid-request; UpdateAuthDataFunction unlocks it with
                // SCREEN_ORIENTATION_SENSOR once the server answers.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                // Ensures a leading '+': '441234' becomes '+441234', '+441234' is kept, and empty
                // input becomes '+'.
                String number = mMobileNumberET.getText().toString().trim();
                if (number.isEmpty() || number.charAt(0) != '+') {
                    mMobileNumber = "+" + number;
                } else {
                    mMobileNumber = number;
                }
                // Rejects a bare '+' and numbers whose first digit after '+' is 0, such as
                // '+0123', since no country code starts with 0.
                if (mMobileNumber.length() < 2 || mMobileNumber.charAt(1) == '0') {
                    Toast.makeText(getActivity(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    mMobileNumberET.requestFocus();
                    mMobileNumberET.selectAll();
                } else {
                    otpSend();
                }
            }
        });
        mCountryCode = view.findViewById(R.id.countryCodeImage);
        mCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set and the listener attached before show, so the state is saved on
                // recreation and no result is missed.
                isCountryCode = true;
                FragmentManager manager = getParentFragmentManager();
                CountryCodeFragment dialog = CountryCodeFragment.newInstance("verification");
                resultCountryCode(manager);
                dialog.show(manager, DIALOG_OTP);
            }
        });
        // Icons follow restored state, so after recreation a confirmed mobile still shows as
        // verified and the picker as disabled.
        if (isMobileAuth) {
            mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verified));
            mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code_disable));
        } else {
            mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verify));
            mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code));
        }

        mEmailImage = view.findViewById(R.id.emailImage);
        mEmailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // The address is not trimmed, so a trailing space makes isEmailValid fail.
                mEmailId = mEmailIdET.getText().toString();
                // For a valid address a fresh six-digit code such as '048213' is generated here
                // and sent with the request.
                if (isEmailValid(mEmailId))
                    SendOtpFunction(randomNumeric(6));
                else
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
            }
        });
        if (isEmailAuth) {
            mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verified));
        } else {
            mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verify));
        }

        mContinueButton = view.findViewById(R.id.continueButton);
        // Either confirmed channel is enough to enable Continue.
        if (isMobileAuth || isEmailAuth) {
            mContinueButton.setEnabled(true);
            mContinueButton.setBackground(getResources().getDrawable(R.drawable.oval_blue_button));
            mContinueButton.setTextColor(getResources().getColor(R.color.blue_503));
            mContinueButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.arrow_right), null);
        } else {
            mContinueButton.setEnabled(false);
            mContinueButton.setBackground(getResources().getDrawable(R.drawable.oval_gray_button));
            mContinueButton.setTextColor(getResources().getColor(R.color.gray_404));
            mContinueButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.arrow_right_disable), null);
        }
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity is finished before the customer screen starts, so the
                // verification screen is not left behind it.
                getActivity().finish();
                // Only a registered user's credentials are stored; the profile variant has none to
                // store.
                if (isRegistered) {
                    mUserData = new UserData();
                    mUserData.setUserName(mUserId);
                    mUserData.setPassword(mPasswordId);
                    mUserData.setApikey(mApiKey);

                    mUserPreferences.storeUserData(mUserData);
                }
                Intent intent = CustomerActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });
        mProgressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Credentials are saved only for registered users, matching onCreate, which reads them
        // only when REGISTERED is true.
        if (isRegistered) {
            outState.putString(USER_ID, mUserId);
            outState.putString(PASSWORD_ID, mPasswordId);
        }
        outState.putString(API_KEY, mApiKey);
        outState.putString(MOBILE_ID, mMobileNumber);
        outState.putString(EMAIL_ID, mEmailId);
        outState.putBoolean(MOBILE_VERIFICATION, isMobileVerified);
        outState.putBoolean(EMAIL_VERIFICATION, isEmailVerified);
        outState.putBoolean(REGISTERED, isRegistered);
        outState.putBoolean(MOBILE_AUTH, isMobileAuth);
        outState.putBoolean(EMAIL_AUTH, isEmailAuth);
        outState.putBoolean(COUNTRY_CODE, isCountryCode);
    }

    /**
     * Registers for the picker's result with this fragment as lifecycle owner, replacing any
     * earlier listener for the same key; the chosen code replaces whatever was typed and the
     * cursor moves to the end so the rest of the number can be typed.
     */
    private void resultCountryCode(FragmentManager manager) {
        manager.setFragmentResultListener(REQUEST_COUNTRYCODE, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(
                            @NonNull String requestKey,
                            @NonNull Bundle result
                    ) {
                        String countryCode = result.getString("countryCode");
                        mMobileNumberET.setText(countryCode);
                        mMobileNumberET.requestFocus();
                        mMobileNumberET.setSelection(mMobileNumberET.getText().toString().length()); // set cursor at last
                        // Cleared so a later recreation does not register this listener again.
                        isCountryCode = false;
                    }
                });
    }

    /**
     * Starts Firebase phone verification for mMobileNumber with a 60-second timeout. The progress
     * bar stands in for Continue until a callback fires: onVerificationCompleted signs in directly
     * without the dialog, onVerificationFailed shows the error, and onCodeSent opens the OTP
     * dialog.
     */
    private void otpSend() {
        mProgressBar.setVisibility(View.VISIBLE);
        mContinueButton.setVisibility(View.GONE);

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                Log.i(TAG, "Phone credential " + phoneAuthCredential.toString());
                mProgressBar.setVisibility(View.GONE);
                mContinueButton.setVisibility(View.VISIBLE);
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                mProgressBar.setVisibility(View.GONE);
                mContinueButton.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(@NonNull String verificationId,
                                   @NonNull PhoneAuthProvider.ForceResendingToken token) {
                mProgressBar.setVisibility(View.GONE);
                mContinueButton.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();

                // Marks the mobile dialog as open before showing it, so the listener is registered
                // again if the fragment is recreated.
                isMobileVerified = true;
                FragmentManager manager = getParentFragmentManager();
                // The verification id goes to the dialog and comes back in its result bundle,
                // where it is paired with the entered code.
                OTPFragment dialog = OTPFragment.newInstance(mMobileNumber, verificationId, "mobile", "verification");
                resultMobileVerification(manager);
                dialog.show(manager, DIALOG_OTP);
            }
        };

        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(mMobileNumber)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(getActivity())                 // Activity (for callback binding)
                        .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Builds a credential from the dialog's 'verification_id' and 'code' values and signs in with
     * it; the open-dialog flag is cleared once the result is handled.
     */
    private void resultMobileVerification(FragmentManager manager) {
        manager.setFragmentResultListener(REQUEST_MOBILE_VERIFICATION, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(
                            @NonNull String requestKey,
                            @NonNull Bundle result
                    ) {
                        PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(result.getString("verification_id"),
                                result.getString("code"));

                        Log.i(TAG, "Phone credential " + phoneAuthCredential.toString());

                        signInWithPhoneAuthCredential(phoneAuthCredential);
                        isMobileVerified = false;
                    }
                });
    }

    /**
     * Passes the dialog's 'code' value on to EmailVerificationFunction and clears the open-dialog
     * flag.
     */
    private void resultEmailVerification(FragmentManager manager) {
        manager.setFragmentResultListener(REQUEST_EMAIL_VERIFICATION, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(
                            @NonNull String requestKey,
                            @NonNull Bundle result
                    ) {
                        String code = result.getString("code");
                        EmailVerificationFunction(code); // ask the server whether the OTP is valid
                        Log.i(TAG, "Result code received");
                        isEmailVerified = false;
                    }
                });
    }


    /**
     * Only a successful sign-in tells the server that the number is confirmed; a wrong code just
     * shows the invalid-OTP toast and leaves the UI as it was.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // communicate to online database
                            UpdateAuthDataFunction("mobile", mMobileNumber);
                            Log.i(TAG, "Mobile number " + mMobileNumber);
                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Builds numericLength digits, each picked uniformly from 0 to 9 with SecureRandom, keeping
     * leading zeros, so length 6 can give '004517'; the length must not be negative for the
     * countdown to reach zero.
     */
    private String randomNumeric(int numericLength) {
        StringBuilder randomNumeric = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (numericLength != 0) {
            randomNumeric.append(NUMERIC_STRING.charAt(random.nextInt(10)));
            numericLength--;
        }
        return randomNumeric.toString();
    }

    private boolean isEmailValid(String emailId) {
        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = emailPattern.matcher(emailId);
        return matcher.matches();
    }

    /**
     * Sends a GET for the data on file; a connected reply must be a JSON object with 'phoneNumber'
     * and 'email' strings, which fill both fields and EditTexts, and a reply that is not such an
     * object or lacks a key is only logged.
     */
    private void GetVerificationDataFunction() {
        class GetVerificationDataClass extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... nothing) {
                mGetVerification = httpParse.updateRequest(verification + mApiKey, mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mGetVerification;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);
                if (mConnection) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResponseMsg);

                        mMobileNumber = jsonObject.getString("phoneNumber");
                        mEmailId = jsonObject.getString("email");

                        mMobileNumberET.setText(mMobileNumber);
                        mEmailIdET.setText(mEmailId);

                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse JSONObject", e);
                    }
                }
            }
        }
        GetVerificationDataClass getVerificationData = new GetVerificationDataClass();
        getVerificationData.execute();
    }

    /**
     * Last raw reply of each request, written on the worker thread; onPostExecute works from the
     * returned string.
     */
    private String mSendOtp, mEmailVerification, mUpdateAuth, mGetVerification;

    /**
     * Sends the email address and the code generated in the click handler to the server, with the
     * progress bar shown meanwhile; only the exact reply 'OTP is successfully send.' counts as
     * success, and any other reply is shown as a toast with no dialog opened.
     */
    private void SendOtpFunction(String token) {
        class SendOtpClass extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
            }

            @Override
            protected String doInBackground(String... args) {
                mSendOtp = httpParse.updateRequest(send_otp + mApiKey + "&email=" + mEmailId + "&token=" + args[0], mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mSendOtp;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);
                mProgressBar.setVisibility(View.GONE);
                mContinueButton.setVisibility(View.VISIBLE);
                if (mConnection) {
                    if (httpResponseMsg.equals("OTP is successfully send.")) {
                        Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), httpResponseMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // As in the mobile flow, the flag and listener are set before the dialog
                    // shows; here the API key fills the slot where the mobile flow passes the
                    // verification id.
                    isEmailVerified = true;
                    FragmentManager manager = getParentFragmentManager();
                    OTPFragment dialog = OTPFragment.newInstance(mEmailId, mApiKey, "email", "verification");
                    resultEmailVerification(manager);
                    dialog.show(manager, DIALOG_OTP);
                }
            }
        }
        SendOtpClass sendOtpClass = new SendOtpClass();
        sendOtpClass.execute(token);
    }

    /**
     * Sends the entered code, URL-encoded, for checking; the exact reply 'OTP is valid.' leads to
     * UpdateAuthDataFunction for the email channel, any other connected reply shows the
     * invalid-OTP toast, and with no connection nothing is shown.
     */
    private void EmailVerificationFunction(String code) {
        class EmailVerificationClass extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... args) {
                mEmailVerification = httpParse.updateRequest(email_verification + mApiKey + "&code=" + Uri.encode(args[0]), mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mEmailVerification;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);
                if (mConnection) {
                    if (httpResponseMsg.equals("OTP is valid.")) {
                        UpdateAuthDataFunction("email", mEmailId);
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        EmailVerificationClass emailVerificationClass = new EmailVerificationClass();
        emailVerificationClass.execute(code);
    }

    /**
     * Reports a confirmed channel, option being 'mobile' or 'email' and optionId the number or
     * address, URL-encoded so '+441234' keeps its plus. A reply containing 'mobile' is handled as
     * mobile first, otherwise one containing 'email' as email; a reply with neither is shown as-is
     * and leaves Continue unchanged.
     */
    private void UpdateAuthDataFunction(String option, String optionId) {
        class UpdateAuthDataClass extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... args) {
                mUpdateAuth = httpParse.updateRequest(updateAuthData + mApiKey + "&option=" + args[0] + "&optionId=" + Uri.encode(args[1]), mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mUpdateAuth;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {
                super.onPostExecute(httpResponseMsg);
                if (mConnection) {
                    // Unlocks the orientation fixed by the icon handlers as soon as any connected
                    // reply arrives.
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    if (httpResponseMsg.indexOf("mobile") >= 0) {
                        Toast.makeText(getActivity(), R.string.mobile_verified, Toast.LENGTH_SHORT).show();
                        mMobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_verified));
                        // Icon, picker and field are disabled so a confirmed number can neither be
                        // edited nor sent again from this screen.
                        mMobileImage.setEnabled(false);
                        mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code_disable));
                        mCountryCode.setEnabled(false);
                        mMobileNumberET.setEnabled(false);
                        isMobileAuth = true;
                    } else if (httpResponseMsg.indexOf("email") >= 0) {
                        Toast.makeText(getActivity(), R.string.email_verified, Toast.LENGTH_SHORT).show();
                        mEmailImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_verified));
                        mEmailImage.setEnabled(false);
                        mEmailIdET.setEnabled(false);
                        isEmailAuth = true;
                    } else {
                        Toast.makeText(getActivity(), httpResponseMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Reached for either channel, so confirming just one of them enables Continue.
                    mContinueButton.setEnabled(true);
                    mContinueButton.setBackground(getResources().getDrawable(R.drawable.oval_blue_button));
                    mContinueButton.setTextColor(getResources().getColor(R.color.blue_503));
                    mContinueButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.arrow_right), null);

                }
            }
        }
        UpdateAuthDataClass updateAuthDataClass = new UpdateAuthDataClass();
        updateAuthDataClass.execute(option, optionId);
    }
}
