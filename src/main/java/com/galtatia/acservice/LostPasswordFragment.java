/*
 * Drives a password-recovery screen where the user proves they own an account with a one-time code
 * sent by SMS or email. The send button checks the inputs, then CheckOptionIdFunction asks the
 * HTTPS service whether the username matches the phone number or email. On a match the first 16
 * characters of the reply become mApiKey. The mobile path then starts FirebaseAuth phone
 * verification, and the email path generates a six-digit code that SendOtpFunction asks the
 * service to deliver. Both paths show an OTPFragment dialog whose result comes back through a
 * parent fragment manager listener; a successful check finishes the activity and opens
 * NewPasswordActivity with mApiKey.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Fields are shared by the click listeners, the fragment result listeners and the local AsyncTask
 * classes, whose doInBackground writes mConnection and the reply fields off the main thread.
 */
public class LostPasswordFragment extends Fragment {

    private final static String TAG = "LostPasswordFragment";

    // variable for whether otp option is mobile or email
    private boolean isMobile;

    // digits used to build the otp number
    private final static String NUMERIC_STRING = "0123456789";

    // url address for Https Service
    private final String mUrlAddress = "https://service.example:4599/";

    /**
     * Only the script path; CheckOptionIdFunction appends the username, option and optionId query
     * string.
     */
    private final String checkOptionId = "CheckOptionIdService.php";
    /**
     * Ends in "api_key=" so mApiKey is appended directly, followed by the email and token
     * parameters.
     */
    private final String send_otp = "SendOtpService.php?api_key=";
    /**
     * Ends in "api_key=" so mApiKey is appended directly, followed by the code parameter.
     */
    private final String email_verification = "EmailVerificationService.php?api_key=";
    private String mSendOtp;
    private String mEmailVerification;
    /**
     * Taken from the first 16 characters of a successful check reply, sent with every later
     * request, handed to NewPasswordActivity and kept across recreation through the saved state.
     */
    private String mApiKey;
    /**
     * Holds the phone number with a leading '+', the email address, or null when the typed address
     * fails isEmailValid.
     */
    private String mOptionId;
    private String mUserName;
    /**
     * Raw reply of the check request; onPostExecute reads the same text through its parameter.
     */
    private String mGetCheckId;

    // variables for EditText , ImageView , RadioGroup , ProgressBar and Button
    private EditText mUserNameET;
    private EditText mPhoneNumberET;
    private ImageView mCountryCode;
    private EditText mEmailET;
    private RadioGroup mOption;
    private ProgressBar mProgressBar;
    private Button mSendBtn;

    // whether the required inputs are filled by user
    // and whether the last request reached the server
    private boolean hasCheckEditText;
    /**
     * Copied from httpParse.isRequestUrl right after each request; each onPostExecute does nothing
     * when it is false, so a failed request gives no message on this screen.
     */
    private boolean mConnection;

    // firebase authorization and callbacks
    private FirebaseAuth mAuth;
    /**
     * Rebuilt on every otpSend call, so it always belongs to the latest phone verification.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    // variable for checking verification of mobile and email and country code
    private boolean isMobileVerified;
    /**
     * True while the email code dialog is open, so a recreated fragment knows to listen for its
     * result again.
     */
    private boolean isEmailVerified;
    /**
     * True while the country code picker is open, for the same re-registration after recreation.
     */
    private boolean isCountryCode;

    private static final String API_KEY = "api_key";
    private static final String OPTION = "option";
    private static final String MOBILE_VERIFICATION = "mobileVerification";
    private static final String EMAIL_VERIFICATION = "emailVerification";
    private static final String COUNTRY_CODE = "countryCode";
    /**
     * The same tag is used for the country code picker and for both code dialogs.
     */
    private static final String DIALOG_OTP = "DialogOTP";

    /**
     * Request keys for the listeners this fragment registers on the parent fragment manager.
     */
    public final static String REQUEST_MOBILE_VERIFICATION = "resultMobile";
    public final static String REQUEST_EMAIL_VERIFICATION = "resultEmail";
    public final static String REQUEST_COUNTRYCODE = "resultCountryCode";

    /**
     * One instance serves all three requests; each task reads isRequestUrl straight after its own
     * updateRequest call.
     */
    HttpParse httpParse = new HttpParse();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mAuth is used only to build the phone verification options in otpSend.
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lost_password, container, false);

        // get a edit text from fragment_lost_password layout
        mUserNameET = v.findViewById(R.id.userNameText);
        mPhoneNumberET = v.findViewById(R.id.phoneNumberText);

        // get a image view and button seton click listener
        mCountryCode = v.findViewById(R.id.countryCodeImage);
        mCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set and the listener registered before the dialog is shown, so a
                // result is caught even if the fragment is recreated while the picker is open.
                isCountryCode = true;
                FragmentManager fm = getParentFragmentManager();
                CountryCodeFragment countryCode = CountryCodeFragment.newInstance("lostpassword");
                resultCountryCode(fm);
                countryCode.show(fm, DIALOG_OTP);
            }
        });

        mEmailET = v.findViewById(R.id.emailText);

        mProgressBar = v.findViewById(R.id.progressBar);

        mOption = v.findViewById(R.id.otpOption);
        // Each choice enables one input and clears the other, so the send button's checks and
        // isMobile always agree on which value is used.
        mOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.mobile:
                        mPhoneNumberET.setEnabled(true);
                        mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code));
                        mCountryCode.setEnabled(true);
                        mEmailET.setEnabled(false);
                        mEmailET.setText("");
                        isMobile = true;
                        break;
                    case R.id.email:
                        mPhoneNumberET.setEnabled(false);
                        mPhoneNumberET.setText("");
                        mCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_country_code_disable));
                        mCountryCode.setEnabled(false);
                        mEmailET.setEnabled(true);
                        isMobile = false;
                        break;
                }
            }
        });

        mSendBtn = v.findViewById(R.id.sendOtpButton);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username plus the selected input must be non-empty. For example, mobile
                // selected with username filled but phone empty sets hasCheckEditText to false and
                // shows the blank-field toast.
                if ((isMobile && (TextUtils.isEmpty(mUserNameET.getText().toString()) || TextUtils.isEmpty(mPhoneNumberET.getText().toString())))
                        || (!isMobile && (TextUtils.isEmpty(mUserNameET.getText().toString()) || TextUtils.isEmpty(mEmailET.getText().toString())))) {
                    hasCheckEditText = false;
                } else {
                    hasCheckEditText = true;
                }

                if (hasCheckEditText) {
                    // Locks the current orientation so a rotation cannot recreate the activity
                    // mid-flow; signInWithPhoneAuthCredential and the email check set it back to
                    // sensor.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    mUserName = mUserNameET.getText().toString();
                    if (isMobile) {
                        // charAt(0) is reached only after the empty check above. For example,
                        // "441234" becomes "+441234", and "+441234" is kept as it is.
                        if (mPhoneNumberET.getText().toString().charAt(0) != '+') {
                            mOptionId = '+' + mPhoneNumberET.getText().toString();
                        } else {
                            mOptionId = mPhoneNumberET.getText().toString();
                        }

                        // Rejects a lone "+" and any number whose first digit is 0. For example,
                        // "0712" becomes "+0712" and is refused here.
                        if (mOptionId.length() < 2 || mOptionId.charAt(1) == '0') {
                            Toast.makeText(getActivity(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                            mPhoneNumberET.requestFocus();
                            mPhoneNumberET.selectAll();
                        } else {
                            // check mobile number on the https service
                            CheckOptionIdFunction(mUserName, "mobile", mOptionId);
                        }
                    } else {
                        // check email address by using regular expression
                        if (isEmailValid(mEmailET.getText().toString())) {
                            mOptionId = mEmailET.getText().toString();
                        } else {
                            // A typed address that fails the pattern is still sent on, as null.
                            mOptionId = null;
                        }
                        CheckOptionIdFunction(mUserName, "email", mOptionId);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.blank_lost_password, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Restores the flags after recreation and registers again the listeners for any dialog
        // that was open, since listeners are tied to the old instance's lifecycle.
        if (savedInstanceState != null) {
            mApiKey = savedInstanceState.getString(API_KEY);
            isMobile = savedInstanceState.getBoolean(OPTION);
            isMobileVerified = savedInstanceState.getBoolean(MOBILE_VERIFICATION);
            isEmailVerified = savedInstanceState.getBoolean(EMAIL_VERIFICATION);
            isCountryCode = savedInstanceState.getBoolean(COUNTRY_CODE);

            if (isMobileVerified)
                resultMobileVerification(getParentFragmentManager());

            if (isEmailVerified)
                resultEmailVerification(getParentFragmentManager());

            if (isCountryCode)
                resultCountryCode(getParentFragmentManager());
        } else {
            // A fresh screen starts in mobile mode with no dialog pending.
            isMobile = true;
            isMobileVerified = false;
            isEmailVerified = false;
            isCountryCode = false;
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the key and the flags are saved; the text fields restore their own contents through
        // the views.
        super.onSaveInstanceState(outState);
        // set value into bundle to save the data ( like screen rotation )
        outState.putString(API_KEY, mApiKey);
        outState.putBoolean(OPTION, isMobile);
        outState.putBoolean(MOBILE_VERIFICATION, isMobileVerified);
        outState.putBoolean(EMAIL_VERIFICATION, isEmailVerified);
        outState.putBoolean(COUNTRY_CODE, isCountryCode);
    }

    private void resultCountryCode(FragmentManager fm) {
        // Registering with this fragment as lifecycle owner replaces any earlier listener for the
        // same key and removes it when the fragment is destroyed.
        fm.setFragmentResultListener(REQUEST_COUNTRYCODE, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                String countryCode = result.getString("countryCode");
                // The picked code replaces whatever was typed, and the cursor is moved to its end
                // so the user continues with the local number.
                mPhoneNumberET.setText(countryCode);
                mPhoneNumberET.requestFocus();
                mPhoneNumberET.setSelection(mPhoneNumberET.getText().toString().length());
                isCountryCode = false;
            }
        });
    }

    // this method are used to generate an otp number of the given length
    private String randomNumeric(int length) {
        // Each pass picks one of the ten digits independently. For example, length 6 gives a
        // string such as "042917"; it stays a String so leading zeros survive.
        StringBuilder builder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (length-- != 0) {
            int character = random.nextInt(NUMERIC_STRING.length());
            builder.append(NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    // this method are used to check input email address is valid or not using regular expression
    private boolean isEmailValid(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // this method are used to send otp to user mobile
    private void otpSend() {
        // Hiding the button during the request stops a second submission; every callback below
        // shows it again.
        mProgressBar.setVisibility(View.VISIBLE);
        mSendBtn.setVisibility(View.GONE);

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                Log.i(TAG, "Phone credential " + phoneAuthCredential.toString());
                mProgressBar.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                mProgressBar.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                mProgressBar.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();
                // Set before the dialog opens so a recreated fragment re-registers the result
                // listener from the saved state.
                isMobileVerified = true;
                FragmentManager fm = getParentFragmentManager();
                // The verification id travels with the dialog and comes back in its result bundle,
                // which resultMobileVerification turns into a credential.
                OTPFragment dialog = OTPFragment.newInstance(mOptionId, verificationId, "mobile", "lostPassword");
                resultMobileVerification(fm);
                dialog.show(fm, DIALOG_OTP);
            }
        };

        // The 60 second timeout bounds how long the library waits to detect the SMS code
        // automatically.
        PhoneAuthProvider.verifyPhoneNumber(
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(mOptionId)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(getActivity())
                        .setCallbacks(mCallbacks)
                        .build());
    }

    private void resultMobileVerification(FragmentManager fm) {
        fm.setFragmentResultListener(REQUEST_MOBILE_VERIFICATION, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                // Rebuilds the credential from the verification id and the code the user typed,
                // both read from the dialog's result bundle.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(result.getString("verification_id"), result.getString("code"));
                Log.i(TAG, "Phone credential " + credential.toString());
                signInWithPhoneAuthCredential(credential);
                // Cleared once the result arrives, so a later recreation does not listen again.
                isMobileVerified = false;
            }
        });
    }

    private void resultEmailVerification(FragmentManager fm) {
        fm.setFragmentResultListener(REQUEST_EMAIL_VERIFICATION, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                String code = result.getString("code");
                EmailVerificationFunction(code);
                isEmailVerified = false;
            }
        });
    }

    private void signInWithPhoneAuthCredential(final PhoneAuthCredential credential) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Orientation is released for both outcomes, since the flow ends here
                        // either way.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        if (task.isSuccessful()) {

                            // Finishing first still leaves getActivity usable inside this callback
                            // for building and starting the intent.
                            getActivity().finish();
                            // start new activity to allow on reset new password
                            Intent i = NewPasswordActivity.newIntent(getActivity(), mApiKey);
                            startActivity(i);
                        } else {
                            // set an error if otp incorrect
                            Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // method to go to cloud https server to Update Request
    private void CheckOptionIdFunction(final String username, final String option, final String optionId) {
        // A local class, so the task reads and writes the fragment's fields directly.
        class CheckOptionIdClass extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                Log.i(TAG, params[0] + " " + params[1] + " " + params[2]);
                // The username and optionId are URL-encoded, so a '+' in a phone number arrives as
                // "%2B" and not as a space. The option is always the literal "mobile" or "email".
                mGetCheckId = httpParse.updateRequest(checkOptionId + "?username=" + Uri.encode(params[0]) + "&option=" + params[1] + "&optionId=" + Uri.encode(params[2]), mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mGetCheckId;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The reply is searched for fixed phrases; any other text is shown to the user
                // unchanged.
                if (mConnection) {
                    if (isMobile) {
                        if (s.indexOf("mobile valid") >= 0) {
                            // The key is the first 16 characters of the reply text.
                            mApiKey = s.substring(0, 16);
                            Toast.makeText(getActivity(), R.string.username_mobile_valid, Toast.LENGTH_SHORT).show();
                            otpSend();
                        } else if (s.indexOf("mobile not valid") >= 0) {
                            Toast.makeText(getActivity(), R.string.username_mobile_invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (s.indexOf("email valid") >= 0) {
                            mApiKey = s.substring(0, 16);
                            Toast.makeText(getActivity(), R.string.username_email_valid, Toast.LENGTH_SHORT).show();
                            // The six-digit code is made on the device and sent as the token for
                            // the service to deliver.
                            SendOtpFunction(randomNumeric(6));
                        } else if (s.indexOf("email not valid") >= 0) {
                            Toast.makeText(getActivity(), R.string.username_email_invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        CheckOptionIdClass checkOptionIdClass = new CheckOptionIdClass();
        checkOptionIdClass.execute(username, option, optionId);
    }

    //  Async Task Start
    private void SendOtpFunction(final String token) {
        class SendOtpClass extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }

            @Override
            protected String doInBackground(String... params) {
                // The email and token are appended without encoding, unlike the check request.
                mSendOtp = httpParse.updateRequest(send_otp + mApiKey + "&email=" + mOptionId + "&token=" + params[0], mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mSendOtp;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mProgressBar.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                if (mConnection == true) {

                    // Success is recognised only by an exact match of the reply text; anything
                    // else is shown and stops here.
                    if (s.equals("OTP is successfully send.")) {
                        Toast.makeText(getActivity(), R.string.otp_send, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Set only after the code was sent, so a recreated fragment listens for the
                    // dialog's result.
                    isEmailVerified = true;

                    FragmentManager fm = getParentFragmentManager();
                    // The email path passes mApiKey in the argument where the mobile path passes
                    // the verification id.
                    OTPFragment dialog = OTPFragment.newInstance(mOptionId, mApiKey, "email", "lostPassword");
                    resultEmailVerification(fm);
                    dialog.show(fm, DIALOG_OTP);
                }
            }
        }

        SendOtpClass otpClass = new SendOtpClass();
        otpClass.execute(token);
    }
    //  Async Task End

    //  Async Task Start
    private void EmailVerificationFunction(final String code) {
        class EmailVerificationClass extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                // The typed code is checked by the service against the key, not on the device.
                mEmailVerification = httpParse.updateRequest(email_verification + mApiKey + "&code=" + params[0], mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mEmailVerification;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (mConnection == true) {
                    // Orientation is released only when the request reached the server; a failed
                    // connection leaves it locked.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    if (s.equals("OTP is valid.")) {
                        getActivity().finish();
                        // start new activity to allow on reset new password
                        Intent i = NewPasswordActivity.newIntent(getActivity(), mApiKey);
                        startActivity(i);
                    } else {
                        // set an error if otp incorrect
                        Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        EmailVerificationClass emailVerificationClass = new EmailVerificationClass();
        emailVerificationClass.execute(code);
    }
    //  Async Task End
}
