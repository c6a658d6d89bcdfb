package com.galtatia.acservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * While it is started, a fragment of this kind cancels the new-mail broadcast, so that
 * NotificationReceiver posts no notification when the app is on screen.
 */
public abstract class VisibleFragment extends Fragment {
    private static final String TAG = "VisibleFragment";

    /**
     * A cancelled result only counts for an ordered broadcast; the sender then sees
     * RESULT_CANCELED.
     */
    private final BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "canceling notification");
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MailService.ACTION_SHOW_NOTIFICATION);
        // the broadcast comes from the app itself, so the receiver need not be exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // PERM_PRIVATE limits which senders reach this receiver. Android 13 and later also
            // require the exported flag at registration.
            requireActivity().registerReceiver(mOnShowNotification, filter,
                    MailService.PERM_PRIVATE, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(mOnShowNotification, filter,
                    MailService.PERM_PRIVATE, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is not left registered once the
        // fragment stops.
        requireActivity().unregisterReceiver(mOnShowNotification);
    }
}
