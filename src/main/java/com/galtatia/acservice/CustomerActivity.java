/*
 * Builds the logged-in technician's main screen and handles the account menu. onCreate reads the
 * api key from UserPreferences, registers two reply listeners on an HttpHandler, starts it and
 * queues the payment-status request, and the tabs are created only inside that reply. A password
 * change starts from the change-password dialog's fragment result and passes through validation to
 * a queued request. Its reply listener then stores the new password. The handler is quit in
 * onDestroy, and logout clears the stored user before returning to the login screen.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Main screen after login: the customer list and the saved customers in two tabs, plus the
 * account menu (mail, edit profile, change password, logout).
 */
public class CustomerActivity extends AppCompatActivity {
    private static final String TAG = "CustomerActivity";
    private static final String DIALOG_CHANGE_PASSWORD = "DialogChangePassword";
    private static final String REQUEST_CHANGE_PASSWORD = "changePassword";

    private final String mUrlAddress = "https://server.example:4599/";
    private final String statusPayment = "StatusPayment.php?api_key=";
    /**
     * Query prefix that is completed with the api key plus the url-encoded old and new passwords.
     */
    private final String changePassword = "ChangePasswordService.php?api_key=";

    private TabLayout mServiceTab;
    private ViewPager2 mServiceViewPager;
    private HttpHandler mHttpHandler;
    private UserPreferences mUserPreferences;
    private String mApiKey;
    /**
     * Holds the password sent in the pending change request until its reply arrives; only a
     * success reply copies it into the stored login.
     */
    private String mNewPassword;

    public static Intent newIntent(Context context) {
        return new Intent(context, CustomerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        mServiceTab = findViewById(R.id.serviceTab);
        mServiceViewPager = findViewById(R.id.serviceViewPager);

        mUserPreferences = new UserPreferences(this);
        // The api key is read once here and reused for every request this activity queues.
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread.
        mHttpHandler = new HttpHandler(new Handler());
        // The tabs are built once the payment status is known, since the customer list needs it.
        mHttpHandler.setStatusPaymentListener(new HttpHandler.StatusPaymentListener() {
            @Override
            public void onStatusPaymentHandler(int status, boolean connection) {
                // A failed request still falls through to build the tabs, so the screen is not
                // left without them; the status is then whatever value the handler reports.
                if (!connection) {
                    Toast.makeText(CustomerActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
                // Only a status of exactly 1 counts as paid; for example 0 or 2 give the customer
                // list payment = false.
                mServiceViewPager.setAdapter(new ServiceAdapter(CustomerActivity.this, status == 1));
                new TabLayoutMediator(mServiceTab, mServiceViewPager,
                        (tab, position) -> tab.setText(position == 0 ? R.string.customer_list : R.string.saved_list))
                        .attach();
            }
        });
        mHttpHandler.setChangePasswordListener(new HttpHandler.ChangePasswordListener() {
            @Override
            public void onChangePasswordHandler(String response, boolean connection) {
                if (!connection) {
                    Toast.makeText(CustomerActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                } else if (response.equals("Password has been changed")) {
                    UserData userData = mUserPreferences.getLoggedInUser();
                    userData.setPassword(mNewPassword);
                    // Storing the new password keeps the saved login in step with the server after
                    // the change.
                    mUserPreferences.storeUserData(userData);
                    Toast.makeText(CustomerActivity.this, R.string.change_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CustomerActivity.this, R.string.change_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mHttpHandler.start();
        mHttpHandler.getLooper();

        mHttpHandler.queueHttp(mUrlAddress, statusPayment + mApiKey, 10);

        // Registered here, not when the dialog is shown, so a result after recreation still lands.
        getSupportFragmentManager().setFragmentResultListener(REQUEST_CHANGE_PASSWORD, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        String oldPassword = result.getString(ChangePasswordFragment.ARG_OLD_PASSWORD);
                        String newPassword = result.getString(ChangePasswordFragment.ARG_NEW_PASSWORD);
                        String retypePassword = result.getString(ChangePasswordFragment.ARG_RETYPE_NEW_PASSWORD);

                        // All three fields must be non-empty and the two new entries equal before
                        // anything is sent.
                        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)
                                || TextUtils.isEmpty(retypePassword)) {
                            Toast.makeText(CustomerActivity.this, R.string.blank_change_password, Toast.LENGTH_SHORT).show();
                        } else if (!newPassword.equals(retypePassword)) {
                            Toast.makeText(CustomerActivity.this, R.string.new_password_unequal, Toast.LENGTH_SHORT).show();
                        } else {
                            // Set before queueing so the value is in place when the reply listener
                            // runs.
                            mNewPassword = newPassword;
                            mHttpHandler.queueHttp(mUrlAddress, changePassword + mApiKey
                                    + "&old_password=" + Uri.encode(oldPassword)
                                    + "&new_password=" + Uri.encode(newPassword), 3);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quits the HttpHandler started in onCreate together with this activity.
        mHttpHandler.quit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fragment_service, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mail) {
            startActivity(MailboxActivity.newIntent(this));
            return true;
        } else if (itemId == R.id.edit_profile) {
            startActivity(EditProfileActivity.newIntent(this));
            return true;
        } else if (itemId == R.id.change_password) {
            ChangePasswordFragment.newInstance().show(getSupportFragmentManager(), DIALOG_CHANGE_PASSWORD);
            return true;
        } else if (itemId == R.id.logout) {
            // Logout clears the stored login and passes false to MailService.setServiceAlarm. It
            // then finishes this activity after starting the login screen, so Back does not return
            // here.
            mUserPreferences.clearUserData();
            MailService.setServiceAlarm(this, false);
            Toast.makeText(this, R.string.logout_toast, Toast.LENGTH_SHORT).show();
            startActivity(LoginActivity.newIntent(this));
            finish();
            return true;
        }
        // Unknown items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab 0 is the customer list, tab 1 the saved customers.
     */
    private static class ServiceAdapter extends FragmentStateAdapter {
        /**
         * Fixed at construction from the payment status and handed to the customer list tab.
         */
        private final boolean mPayment;

        ServiceAdapter(FragmentActivity activity, boolean payment) {
            super(activity);
            mPayment = payment;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return CustomerListFragment.newInstance(mPayment);
            }
            return new SavedCustomerFragment();
        }

        @Override
        public int getItemCount() {
            // There are always two tabs.
            return 2;
        }
    }
}
