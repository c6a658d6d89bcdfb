/*
 * Opens the history screen for one device: newIntent stores the customer api key and device id as
 * extras, and createFragment reads them back into HistoryFragment.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts HistoryFragment showing the service history of one device of a customer.
 */
public class HistoryActivity extends SingleFragmentActivity {
    /**
     * The extra names must match between newIntent and createFragment; a missing extra reaches the
     * fragment as null.
     */
    private static final String EXTRA_API_KEY = "apiCustomer";
    private static final String EXTRA_DEVICE_ID = "deviceId";

    @Override
    protected Fragment createFragment() {
        return HistoryFragment.newInstance(getIntent().getStringExtra(EXTRA_API_KEY),
                getIntent().getStringExtra(EXTRA_DEVICE_ID));
    }

    public static Intent newIntent(Context context, String customerApiKey, String deviceId) {
        Intent intent = new Intent(context, HistoryActivity.class);
        intent.putExtra(EXTRA_API_KEY, customerApiKey);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        return intent;
    }
}
