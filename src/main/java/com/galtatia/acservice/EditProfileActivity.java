/*
 * Hosts an EditProfileFragment through the SingleFragmentActivity shell; newIntent builds the
 * explicit Intent that callers use to open this screen.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class EditProfileActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new EditProfileFragment();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }


}
