/*
 * Posts a Notification object handed over in a broadcast, but only when the broadcast arrives with
 * result code RESULT_OK. The notification and the id it is posted under both come from the
 * intent's extras. On Android O and later a channel with a bundled sound is registered before
 * posting.
 */
package com.galtatia.acservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received result: " + getResultCode());
        // The result code is the one the broadcast carries or an earlier ordered receiver set.
        // Anything but RESULT_OK drops the notification.
        if(getResultCode() != Activity.RESULT_OK){
            return;
        }
        // Used as the notification id. A missing extra gives 0, and posting again with the same id
        // replaces the notification already shown.
        int requestCode = intent.getIntExtra("REQUEST_CODE_SERVICE", 0);
        // Points at the raw notification sound bundled in this app's own package.
        Uri myUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
        Notification notification = intent.getParcelableExtra("NOTIFICATION_SERVICE");
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps its earlier sound, light and
            // importance settings. Changes here only take effect where channel_two does not yet
            // exist.
            NotificationChannel channel = new NotificationChannel("channel_two", "My Background Service", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(myUri, attrs);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        } else{
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(requestCode, notification);
    }
}
