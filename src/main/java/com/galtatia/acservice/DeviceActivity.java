package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts DeviceFragment showing the devices of the customer whose api key is passed in.
 */
public class DeviceActivity extends SingleFragmentActivity {
    /**
     * newIntent writes the api key under this name and createFragment reads it back, so both must
     * agree.
     */
    private static final String EXTRA_API_KEY = "apiKeyCustomer";

    @Override
    protected Fragment createFragment() {
        return DeviceFragment.newInstance(getIntent().getStringExtra(EXTRA_API_KEY));
    }

    /**
     * The customer's api key picks whose devices the fragment shows.
     */
    public static Intent newIntent(Context context, String apiKey) {
        Intent intent = new Intent(context, DeviceActivity.class);
        intent.putExtra(EXTRA_API_KEY, apiKey);
        return intent;
    }
}
