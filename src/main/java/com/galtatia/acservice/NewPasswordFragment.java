/*
 * Screen for setting a new password, using an API key taken from the fragment arguments or from
 * saved state. The button checks that both fields are filled and equal, then a background task
 * sends the key and password to the server. Only an exact success reply closes the activity and
 * opens the login screen. Any other reply is shown as a toast, and a failed request shows a
 * no-connection toast. A progress dialog covers the request and is closed when it finishes or in
 * onDestroy.
 */
package com.galtatia.acservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NewPasswordFragment extends Fragment {
    private static final String ARG_API_KEY = "api_key";
    private String mApiKey;

    private static final String TAG = "NewPasswordFragment";
    private EditText mPasswordET;
    private EditText mRetypePasswordET;
    private Button mSendNewPasswordBtn;
    private String mPassword;
    private String mRetypePassword;
    private String mUpdateNewPassword;
    /**
     * Copied from httpParse after each request and read in onPostExecute to tell a failed request
     * from a server reply.
     */
    private boolean mConnection;
    /**
     * Key for the saved-state bundle, separate from the argument key ARG_API_KEY.
     */
    private static final String API_KEY = "apikey";


    private final String mUrlAddress = "https://server.example:4599/";
    /**
     * The task appends the URL-encoded key and password to this script path and passes the base
     * address separately.
     */
    private final String updateNewPassword = "UpdateNewPasswordService.php?api_key=";

    private ProgressDialog mProgressDialog;

    HttpParse httpParse = new HttpParse();

    public static NewPasswordFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_API_KEY, key);

        NewPasswordFragment fragment = new NewPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnection = false;
        // After recreation the saved key is used instead of the arguments. Both hold the same
        // value, because mApiKey is only ever assigned here.
        if (savedInstanceState != null) {
            mApiKey = savedInstanceState.getString(API_KEY);
        } else {
            mApiKey = getArguments().getString(ARG_API_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_new_password, container, false);

        mPasswordET = view.findViewById(R.id.passwordText);
        mRetypePasswordET = view.findViewById(R.id.retypePasswordText);
        mSendNewPasswordBtn = view.findViewById(R.id.sendNewPasswordButton);

        mSendNewPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in fields that the background task reads later, so the request sends the
                // values from the latest click.
                mPassword = mPasswordET.getText().toString();
                mRetypePassword = mRetypePasswordET.getText().toString();

                // Called when blank inputs are registered
                if (TextUtils.isEmpty(mPassword) || TextUtils.isEmpty(mRetypePassword)) {
                    Toast.makeText(getActivity(), R.string.blank_new_password, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    //Called when inputs are equal
                    if (mPassword.equals(mRetypePassword)) {
                        UpdateNewPasswordFunction();
                        // Called when inputs are not equal
                    } else {
                        Toast.makeText(getActivity(), R.string.new_password_unequal,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(API_KEY, mApiKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Prevents a leaked dialog window when the fragment is destroyed before the request
        // finishes.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * Method that sends request to php file in the server to change the password
     */
    private void UpdateNewPasswordFunction() {

        class UpdateNewPasswordClass extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable, so pressing back hides it but does
                // not stop the running request.
                mProgressDialog = ProgressDialog.show(getActivity()
                        , "Update New Password"
                        , null
                        , true,
                        true);
            }

            @Override
            protected String doInBackground(Void... arg0) {

                // With key "k1" and password "a b&c" the path becomes
                // UpdateNewPasswordService.php?api_key=k1&password=a+b%26c, so a character such as
                // & cannot split the query.
                mUpdateNewPassword = httpParse.updateRequest(updateNewPassword + encodeParam(mApiKey)
                                + "&password=" + encodeParam(mPassword)
                        , mUrlAddress, "GET");
                // Copied on the worker thread right after updateRequest returns, so onPostExecute
                // sees the state left by this request.
                mConnection = httpParse.isRequestUrl;
                return mUpdateNewPassword;
            }

            @Override
            protected void onPostExecute(String httpResponseMessage) {
                super.onPostExecute(httpResponseMessage);
                // Left or rotated while the request ran: the dialog went with onDestroy.
                if (!isAdded()) return;

                mProgressDialog.dismiss();
                if (mConnection) {
                    // Only this exact reply counts as success. Any other text from the server is
                    // shown to the user as it came.
                    if(httpResponseMessage.equals("Password has been changed")) {

                        // finish only schedules the activity to close, so getActivity still
                        // returns it for the login intent and the toast that follow.
                        getActivity().finish();

                        Intent loginIntent = LoginActivity.newIntent(getActivity());
                        startActivity(loginIntent);
                        Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    else{
                        Toast.makeText(getActivity(), httpResponseMessage, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }
        UpdateNewPasswordClass updateNewPasswordClass = new UpdateNewPasswordClass();
        updateNewPasswordClass.execute();
    }

    /**
     * Turns null into an empty string and form-encodes as UTF-8, so spaces become + and reserved
     * characters become percent escapes. UTF-8 is always available, so the catch only wraps a
     * checked exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
