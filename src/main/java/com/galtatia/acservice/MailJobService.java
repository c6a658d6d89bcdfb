/*
 * Polls the server for the number of new messages as a scheduled job and, when that number is
 * positive, sends a notification out in a broadcast. onStartJob reads the logged-in user's API
 * key, starts the request on an AsyncTask and then queues the next one-shot job through
 * MailService.setMailJobService, so polling continues as a chain of jobs. The request runs in
 * doInBackground, and onPostExecute handles the reply on the main thread, ending with jobFinished.
 * The notification is not posted here; it travels in an ordered broadcast that only receivers
 * holding the private permission get.
 */
package com.galtatia.acservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MailJobService extends JobService {

    private static final String TAG = "MailJobService";
    /**
     * Same value as MailService's private channel constant, so both scheduling paths post to one
     * notification channel.
     */
    public static final String CHANNEL_ONE_ID = "channel_two";
    HttpParse httpParse = new HttpParse();
    /**
     * Base address that updateRequest combines with the relative script path built in
     * doInBackground.
     */
    private final String mUrlAddress;
    private UserPreferences mUserPreferences;

    public MailJobService() {
        mUrlAddress = "https://mailserver.example:4599/";
    }

    /**
     * Runs the request on an AsyncTask. Returning true here says work is still pending, until the
     * task's onPostExecute reports jobFinished once the count has arrived.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "Job Scheduler onStart() is running");

        mUserPreferences = new UserPreferences(this.getApplicationContext());
        String apikey = mUserPreferences.getLoggedInUser().getApikey();

        Log.i(TAG, "Received an intent");
        JobServiceFunction(apikey, jobParameters);

        // The next job is queued right after this request starts, so it does not depend on the
        // count this run gets back.
        MailService.setMailJobService(getApplicationContext());

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to retry a job stopped early; the next run still
        // comes from the job queued in onStartJob.
        return false;
    }

    public void JobServiceFunction(String apikey, final JobParameters jobParameters) {
        @SuppressLint("StaticFieldLeak") class JobServiceClass extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // The API key arrives as strings[0] from execute(apikey); the language parameter
                // is the default locale's display name, such as "English", not a code.
                return new HttpParse().updateRequest(
                        "NewInbox.php?api_key=" + strings[0] + "&language=" + Locale.getDefault().getDisplayLanguage(),
                        mUrlAddress, "GET");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null or non-numeric reply makes parseInt throw, which leaves the count at 0
                // and takes the "No new messages" branch.
                int messageCount = 0;
                try {
                    messageCount = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    Log.i(TAG, "Error " + nfe);
                }
                if (messageCount > 0) {
                    Log.i(TAG,
                            "Received new mail: " + getResources().getQuantityString(R.plurals.subtitle_plural, messageCount, messageCount));
                    Resources resources = getResources();
                    Intent i = MailboxActivity.newIntent(getApplicationContext());
                    PendingIntent pi;
                    // From Android 12 a PendingIntent must state its mutability; older versions
                    // use FLAG_ONE_SHOT, so the tap intent can be sent only once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                                PendingIntent.FLAG_MUTABLE);
                    } else {
                        pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                                PendingIntent.FLAG_ONE_SHOT);
                    }

                    Notification notification =
                            new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                                    .setTicker(resources.getString(R.string.new_mail_title))
                                    .setSmallIcon(android.R.drawable.sym_action_email)
                                    .setContentTitle(resources.getString(R.string.new_mail_title))
                                    .setContentText(getResources()
                                            .getQuantityString(R.plurals.mail_text_plural,
                                                    messageCount, messageCount))
                                    .setContentIntent(pi)
                                    .setAutoCancel(true)
                                    .build();

                    // Request code 0 is carried as an extra for whichever receiver posts the
                    // notification.
                    int requestCode = 0;
                    showBackgroundNotification(requestCode, notification);

                } else {
                    Log.i(TAG, "No new messages");
                }
                // Runs on both branches, so the job is always closed; false means no retry, as the
                // next job is already queued.
                jobFinished(jobParameters, false);
            }
        }

        @SuppressLint("StaticFieldLeak") JobServiceClass sc = new JobServiceClass();
        sc.execute(apikey);
    }

    private void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(MailService.ACTION_SHOW_NOTIFICATION);
        i.putExtra(MailService.REQUEST_CODE, requestCode);
        i.putExtra(MailService.NOTIFICATION, notification);
        // Ordered delivery runs receivers one after another, each able to change the initial
        // RESULT_OK before the next one sees it.
        sendOrderedBroadcast(i, MailService.PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
}
