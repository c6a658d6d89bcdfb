package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts AddressFragment showing the addresses of the customer whose api key is passed in.
 */
public class AddressActivity extends SingleFragmentActivity {
    /**
     * newIntent writes the api key under this name and createFragment reads it back, so both must
     * keep the same string.
     */
    private static final String EXTRA_API_KEY = "apiKeyCustomer";

    @Override
    protected Fragment createFragment() {
        return AddressFragment.newInstance(getIntent().getStringExtra(EXTRA_API_KEY));
    }

    /**
     * The customer's api key picks whose addresses the fragment shows.
     */
    public static Intent newIntent(Context context, String apiKey) {
        Intent intent = new Intent(context, AddressActivity.class);
        intent.putExtra(EXTRA_API_KEY, apiKey);
        return intent;
    }
}
