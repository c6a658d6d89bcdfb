/*
 * Opens the registration screen: newIntent builds an explicit intent for this activity, and the
 * base class adds a RegisterFragment unless one was restored.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts RegisterFragment for a new account.
 */
public class RegisterActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new RegisterFragment();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }
}
