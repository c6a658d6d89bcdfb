/*
 * Hosts a MessageReaderFragment for one message, taking the message id from the int extra that
 * newIntent sets.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class MessageReaderActivity extends SingleFragmentActivity {

    private static final String EXTRA_MESSAGE_ID =
            "msgNumber";

    @Override
    protected Fragment createFragment() {
        // A missing extra yields id 0, which the fragment then requests.
        int messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID,
                0);
        return MessageReaderFragment.newInstance(messageId);
    }

    public static Intent newIntent(Context packageContext,
                                   int id) {
        Intent intent = new Intent(packageContext,
                MessageReaderActivity.class);
        intent.putExtra(EXTRA_MESSAGE_ID, id);
        return intent;
    }
}
