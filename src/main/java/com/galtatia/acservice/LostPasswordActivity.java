/*
 * Opens the lost-password screen: newIntent builds an explicit intent for this activity, and the
 * base class adds a LostPasswordFragment only when none was restored.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts LostPasswordFragment for resetting a forgotten password.
 */
public class LostPasswordActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new LostPasswordFragment();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, LostPasswordActivity.class);
    }
}
