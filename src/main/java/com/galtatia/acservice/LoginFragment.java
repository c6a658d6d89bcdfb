/*
 * Runs the login screen. onCreate goes straight to the customer screen when a username is already
 * stored, and otherwise onCreateView wires the username, password, register and forgotten-password
 * controls. A login click checks both fields, then LoginFunction sends them on a background task
 * and onPostExecute picks the next screen from the reply text. Only a success reply stores the
 * username, password and api key in UserPreferences, and that stored login is what lets the next
 * launch skip this screen.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

/**
 * Logs the technician in. A login already stored in UserPreferences skips this screen and goes
 * straight to the customer list.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";

    private final String mUrlAddress = "https://server.example:4599/";
    private final String loginService = "LoginService.php";

    private EditText mUserNameET;
    private EditText mPasswordET;
    private Button mLoginBtn;
    private TextView mRegister;
    private TextView mForgetPassword;
    private String mUserName;
    private String mPassword;
    /**
     * Set on the background thread from httpParse.isRequestUrl right after the request, and read
     * in onPostExecute.
     */
    private boolean mConnection;
    private UserPreferences mUserPreferences;

    /**
     * Reused for every attempt: each put replaces the earlier value for the same key, and
     * insertion order keeps username before password.
     */
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();
    HttpParse httpParse = new HttpParse();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPreferences = new UserPreferences(getActivity());

        // A stored username means the technician never logged out.
        if (mUserPreferences.getLoggedInUser().getUserName() != null) {
            // Finishing first keeps the login screen off the back stack, so Back from the customer
            // screen does not return here.
            getActivity().finish();
            startActivity(CustomerActivity.newIntent(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUserNameET = view.findViewById(R.id.usernameText);
        mPasswordET = view.findViewById(R.id.passwordText);

        mLoginBtn = view.findViewById(R.id.loginButton);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserName = mUserNameET.getText().toString();
                mPassword = mPasswordET.getText().toString();

                // Only empty fields are refused here; a field of spaces passes on to the server.
                if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPassword)) {
                    Toast.makeText(getActivity(), R.string.blank_login, Toast.LENGTH_SHORT).show();
                } else {
                    LoginFunction(mUserName, mPassword);
                }
            }
        });

        mRegister = view.findViewById(R.id.register);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RegisterActivity.newIntent(getActivity()));
            }
        });

        mForgetPassword = view.findViewById(R.id.forget_password);
        mForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LostPasswordActivity.newIntent(getActivity()));
            }
        });

        return view;
    }

    /**
     * Sends username and password to the server. The reply starts with the 16-character api key
     * on "Login Success" and on "Need Verification".
     */
    private void LoginFunction(final String userName, final String password) {
        class LoginClass extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                mHashMap.put("username", userName);
                mHashMap.put("password", password);
                String result = null;
                try {
                    // If encoding fails, the error is logged and the result stays null.
                    result = httpParse.htmlRequest(mHashMap, mUrlAddress + loginService, "GET");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                mConnection = httpParse.isRequestUrl;
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!mConnection) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                } else if (s.indexOf("Login Success") >= 0) {
                    UserData userData = new UserData();
                    userData.setUserName(userName);
                    userData.setPassword(password);
                    // For example, a reply of 16 key characters followed by Login Success stores
                    // just those first 16 characters as the api key.
                    userData.setApikey(s.substring(0, 16));
                    mUserPreferences.storeUserData(userData);

                    getActivity().finish();
                    startActivity(CustomerActivity.newIntent(getActivity()));
                } else if (s.indexOf("Need Verification") >= 0) {
                    Toast.makeText(getActivity(), R.string.need_verification, Toast.LENGTH_SHORT).show();
                    // The username, password and key are passed to the verification screen, and
                    // nothing is stored here.
                    getActivity().finish();
                    startActivity(VerificationActivity.newIntent(getActivity(), userName, password,
                            s.substring(0, 16)));
                } else if (s.equals("Invalid Login")) {
                    Toast.makeText(getActivity(), R.string.invalid_login, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other reply is shown to the user as it came from the server.
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
            }
        }
        LoginClass loginClass = new LoginClass();
        loginClass.execute();
    }
}
