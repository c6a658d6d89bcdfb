package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts MailboxFragment; opened from the menu and from the new-mail notification.
 */
public class MailboxActivity extends SingleFragmentActivity {

    /**
     * Called only when no MailboxFragment was restored into the container.
     */
    @Override
    protected Fragment createFragment() {
        return new MailboxFragment();
    }

    /**
     * No extras: the fragment loads the mailbox itself from the stored login.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MailboxActivity.class);
    }
}
