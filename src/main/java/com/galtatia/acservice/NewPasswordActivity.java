package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Activity class that hosts NewPasswordFragment for changing user's password
 */

public class NewPasswordActivity extends SingleFragmentActivity {
    private static final String EXTRA_API_KEY = "api_key";

    @Override
    protected Fragment createFragment() {

        // Reads the extra written by newIntent; without it the key is null, which is later sent as
        // an empty string.
        String apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
        return NewPasswordFragment.newInstance(apiKey);
    }

    /**
     * @param packageContext activity that calls this method
     * @param key api key
     * @return new intent to host NewPasswordActivity
     */
    public static Intent newIntent(Context packageContext, String key) {
        // Build launches through this method so the extra name matches what createFragment reads.
        Intent i = new Intent(packageContext, NewPasswordActivity.class);
        i.putExtra(EXTRA_API_KEY,key);
        return i;
    }
}
