/*
 * Hosts a VerificationFragment chosen by how the activity was launched: newIntent carries the user
 * id, password and API key, while profileIntent carries only the API key.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class VerificationActivity extends SingleFragmentActivity {

    /**
     * The same keys write the extras in the intent builders and read them back in createFragment.
     */
    private static final String API_KEY = "api_key";
    private static final String USER_ID = "userId";
    private static final String PASSWORD_ID = "passwordId";

    @Override
    protected Fragment createFragment() {
        String apiKey = getIntent().getStringExtra(API_KEY);
        // A present user id marks a newIntent launch; profileIntent never sets one, so those
        // launches get the profile instance with only the key.
        if (getIntent().getStringExtra(USER_ID) != null){
            return VerificationFragment.newInstance(getIntent().getStringExtra(USER_ID), getIntent().getStringExtra(PASSWORD_ID), apiKey);
        } else {
            return VerificationFragment.profileInstance(apiKey);
        }
    }

    public static Intent newIntent(Context context, String userId, String password, String apiKey) {
        Intent intent = new Intent(context, VerificationActivity.class);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(PASSWORD_ID, password);
        intent.putExtra(API_KEY, apiKey);
        return intent;
    }

    public static Intent profileIntent(Context context, String apiKey) {
        Intent intent = new Intent(context, VerificationActivity.class);
        intent.putExtra(API_KEY, apiKey);
        return intent;
    }
}
