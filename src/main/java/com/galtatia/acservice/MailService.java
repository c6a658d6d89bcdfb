/*
 * Asks the server for the count of new messages and turns a positive count into a notification,
 * choosing a scheduling mechanism by platform version. From Android O, setServiceAlarm schedules
 * one-shot JobScheduler jobs that run MailJobService, which requeues itself; earlier versions set
 * a repeating AlarmManager alarm that starts this IntentService, and onHandleIntent makes the
 * request on the service's worker thread. isServiceAlarmOn checks whichever mechanism matches the
 * version, and setServiceAlarm stores the on/off choice in UserPreferences. The public action,
 * permission and extra-key constants let both paths hand notifications to the same receiver
 * through an ordered broadcast.
 */
package com.galtatia.acservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MailService extends IntentService {

    private static final String TAG = "MailService";
    private static final String CHANNEL_ONE_ID = "channel_two";
    /**
     * One hour, 3,600,000 ms: the job's minimum delay and the alarm's repeat interval.
     */
    private static final long MAIL_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * The action, permission and extra keys must match what the notification receiver expects;
     * MailJobService reuses them.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "SHOW_NOTIFICATION_SERVICE";
    public static final String PERM_PRIVATE = "com.galtatia.acservice.PRIVATE";
    public static final String REQUEST_CODE = "REQUEST_CODE_SERVICE";
    public static final String NOTIFICATION = "NOTIFICATION_SERVICE";

    HttpParse httpParse = new HttpParse();
    private final String mUrlAddress;
    private UserPreferences mUserPreferences;

    public MailService() {
        // The name given to super labels the worker thread on which onHandleIntent runs.
        super(TAG);
        mUrlAddress = "https://mailserver.example:4599/";
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, MailService.class);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setMailJobService(Context context) {
        ComponentName componentName = new ComponentName(context, MailJobService.class);
        // The fixed job id 2 means a new schedule replaces the pending job instead of adding
        // another; minimum latency sets the earliest start, not a fixed period, and any network
        // connection must be available.
        JobInfo jobInfo = new JobInfo.Builder(2, componentName)
                .setMinimumLatency(MAIL_INTERVAL_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        AlarmManager alarmManager;
        PendingIntent pi;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.i(TAG, "Job Scheduler Version is running");

            if (isOn) {
                setMailJobService(context);

            } else {

                // Cancels every pending job of this app whatever its id, not only job 2.
                JobScheduler jobScheduler =
                        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                StringBuilder schedulernames = new StringBuilder();
                for (JobInfo info : jobScheduler.getAllPendingJobs()) {
                    int jobId = info.getId();
                    jobScheduler.cancel(jobId);
                    schedulernames.append("jobScheduler.cancel(").append(jobId).append(" )");
                }

            }
        } else {
            Intent i = MailService.newIntent(context);
            int pendingIntentFlag = 0;
            // Request code 0 with no flags; an equal intent later resolves to this same
            // PendingIntent, which is how cancel and isServiceAlarmOn find it.
            pi = PendingIntent.getService(context, 0, i, pendingIntentFlag);

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (isOn) {
                // ELAPSED_REALTIME does not wake a sleeping device; the first run is due at once,
                // then one each hour.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(), MAIL_INTERVAL_MS, pi
                );
            } else {
                alarmManager.cancel(pi);
                // Cancelling the PendingIntent too makes the FLAG_NO_CREATE lookup in
                // isServiceAlarmOn return null afterwards.
                pi.cancel();
            }
        }
        // Stored on both branches, so the saved preference follows the last request, not what the
        // scheduler actually holds.
        UserPreferences.setAlarmOn(context, isOn);
    }

    public static boolean isServiceAlarmOn(Context context) {
        // Checking if an alarm has been set to run the Service
        Intent i = MailService.newIntent(context);
        int pendingIntentFlag;
        boolean mailSchedulerOn = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Job Scheduler Checking is running");
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            Log.i(TAG, "Job Scheduler empty: " + jobs.isEmpty());
            // Any pending job of this app counts as on.
            return !jobs.isEmpty();

        } else {
            pendingIntentFlag = PendingIntent.FLAG_NO_CREATE;
            // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so null means no
            // alarm is set.
            PendingIntent pi = PendingIntent.getService(context, 0, i, pendingIntentFlag);
            mailSchedulerOn = true;
            if (pi == null) {
                mailSchedulerOn = false;
            }
        }
        return mailSchedulerOn;
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onHandleIntent(Intent intent) {

        // With no connection the run is skipped; on this path the repeating alarm brings the next
        // attempt.
        if (!isNetworkAvailableAndConnected()) {
            return;
        }
        mUserPreferences = new UserPreferences(this);
        String apikey = mUserPreferences.getLoggedInUser().getApikey();

        Log.i(TAG, "Received an intent");
        int messageCount = 0;

        try {
            // The request runs synchronously on the worker thread; a null or non-numeric reply
            // makes parseInt throw and leaves the count at 0.
            messageCount = Integer.parseInt(httpParse.updateRequest(
                    "NewInbox.php?api_key=" + apikey + "&language=" + Locale.getDefault().getDisplayLanguage(),
                    mUrlAddress, "GET"));
        } catch (NumberFormatException nfe) {
            Log.i(TAG, "Error " + nfe);
        }
        if (messageCount > 0) {
            Log.i(TAG, "Received new mail: " + getResources().getQuantityString(R.plurals.subtitle_plural, messageCount, messageCount));
            Resources resources = getResources();
            Intent i = MailboxActivity.newIntent(this);

            // Flags 0 give a PendingIntent that can be reused; on Android 12 and above a
            // mutability flag is required.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                            .setTicker(resources.getString(R.string.new_mail_title))
                            .setSmallIcon(android.R.drawable.sym_action_email)
                            .setSound(Uri.parse("android.resource://"
                                    + getPackageName()
                                    + "/" + R.raw.pager_message))
                            .setContentTitle(resources.getString(R.string.new_mail_title))
                            .setContentText(getResources()
                                    .getQuantityString(R.plurals.mail_text_plural,
                                            messageCount, messageCount))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .build();
            showBackgroundNotification(0, notification);
        } else {
            Log.i(TAG, "No new messages");
        }
    }

    private void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra(REQUEST_CODE, requestCode);
        i.putExtra(NOTIFICATION, notification);
        // Sent as an ordered broadcast limited to receivers holding PERM_PRIVATE, starting from
        // RESULT_OK as in MailJobService.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, so it is checked before
        // isConnected is called on it.
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();

        return isNetworkConnected;
    }
}
