/*
 * Walks the mail screens end to end against the stub server with a stored login. It covers the
 * mailbox list with its selection and deletion, the reader's folding and colouring of quoted
 * history, composing and replying with quotes and references, and the new-mail notification from
 * MailService and MailJobService. Helpers build activities with Robolectric, lay out RecyclerViews
 * so their rows exist, read text and span colours, and wait with Eventually.until for replies that
 * arrive later. Results are checked both on screen and in the server's own state, read as JSON
 * through mailboxOf. setUp resets the server and stores the login before each test, so every test
 * starts from the same four messages in the logged-in mailbox.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The mailbox, reading a message, composing and replying, the new-mail notification,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * API key of the default stored login. The same key names that account's mailbox in the server
     * state.
     */
    private static final String KEY = "TCHSOMCHAI000001";
    /**
     * Customer key whose mailbox in the server state receives what is sent to that customer.
     */
    private static final String SIAM = "CUSSIAMHOTEL0001";
    /**
     * Opaque ARGB colours of quoted blocks in the reader: the first quoted block is expected in
     * BLUE and the second in RED.
     */
    private static final int BLUE = 0xFF0000FF;
    private static final int RED = 0xFFFF0000;
    /**
     * Line that the sent HTML carries at the start of each blockquote. It is matched verbatim,
     * including its CRLF ending.
     */
    private static final String META = "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        // Stores the login directly, so the screens open as this account without going through
        // LoginActivity.
        StoredLogin.logIn("somchai", "Cool1234", KEY);
    }


    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create through resume, so the views exist and any load the activity starts has
     * begun when this returns.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Consumes the next started intent and checks its target class. The returned intent is then
     * used to open that activity for real.
     */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns -1 when there is no list or no adapter yet, which keeps that case apart from an
     * empty list. A wait on a count therefore cannot pass before the adapter is set.
     */
    private static int count(RecyclerView list) {
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Measures and lays out the list at a fixed 720 by 1280 so the adapter binds rows. A position
     * whose row is not laid out has no holder, and then this throws a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Unseen rows are written in black, seen ones in grey. */
    private static boolean unseen(View row) {
        // Only the black resource colour counts as unseen, so any other text colour reads as seen.
        return ((TextView) row.findViewById(R.id.fromText)).getCurrentTextColor() == context().getColor(R.color.black);
    }

    /** The colour of the block that holds this part of the body, or 0. */
    private static int colourOf(TextView body, String part) {
        // The body must hold styled text, because the reader sets its quote colours as spans.
        Spanned text = (Spanned) body.getText();
        int at = text.toString().indexOf(part);
        // Returns the colour of the first foreground span that overlaps the part, or 0 when there
        // is none. The tests use 0 to mean the message's own, unquoted text.
        ForegroundColorSpan[] spans = text.getSpans(at, at + part.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    /**
     * Reaches the mailbox through the customer screen's mail menu item, as a user would, then
     * waits for the four headers of the stored account.
     */
    private static MailboxActivity openMailbox() {
        CustomerActivity customers = open(CustomerActivity.class, CustomerActivity.newIntent(context()));
        shadowOf(customers).clickMenuItem(R.id.mail);
        MailboxActivity mailbox = open(MailboxActivity.class, started(customers, MailboxActivity.class));
        Eventually.until("4 headers", () -> count(mailbox.findViewById(R.id.mailbox_recycler_view)) == 4);
        return mailbox;
    }

    private static MessageReaderActivity read(Intent intent) {
        MessageReaderActivity reader = open(MessageReaderActivity.class, intent);
        // The body is filled only after the message has loaded, so an empty body means it is still
        // loading.
        Eventually.until("the message", () -> text(reader, R.id.bodyText).length() > 0);
        return reader;
    }

    /** Taps reply in the reader and waits for the quoted message in the compose screen. */
    private static ComposeMessageActivity reply(MessageReaderActivity reader) {
        reader.findViewById(R.id.reply).performClick();
        ComposeMessageActivity compose = open(ComposeMessageActivity.class, started(reader, ComposeMessageActivity.class));
        Eventually.until("the quoted message", () -> text(compose, R.id.bodyMessageText).length() > 0);
        return compose;
    }

    /**
     * Appends the answer after any quoted text already in the body, taps send and waits for the
     * screen to finish. Only then is the sent toast checked.
     */
    private static void send(ComposeMessageActivity compose, String answer) {
        ((TextView) compose.findViewById(R.id.bodyMessageText)).append(answer);
        compose.findViewById(R.id.sendButton).performClick();
        Eventually.until("the compose screen closes", compose::isFinishing);
        assertEquals(context().getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    private static JSONArray mailboxOf(String apiKey) throws Exception {
        // The server state holds one array per API key under "mailboxes". Messages are kept in
        // arrival order, so in these tests message number n sits at index n - 1.
        return new JSONObject(StubServer.getState()).getJSONObject("mailboxes").getJSONArray(apiKey);
    }

    private static boolean replyOffered(MessageReaderActivity reader) {
        // Reply is an item of the bottom navigation menu, so its visibility, not that of a view,
        // tells whether reply is offered.
        return ((BottomNavigationView) reader.findViewById(R.id.bottomNavigationMail)).getMenu()
                .findItem(R.id.reply).isVisible();
    }

    @Test
    public void mailboxListsOpensSelectsAndDeletes() {
        MailboxActivity mailbox = openMailbox();
        RecyclerView list = mailbox.findViewById(R.id.mailbox_recycler_view);
        Eventually.until("the count", () -> mailbox.getSupportActionBar().getSubtitle() != null);
        // The subtitle counts the unseen messages, 2 of the 4.
        assertEquals("2 new messages", mailbox.getSupportActionBar().getSubtitle());
        // Rows run newest first, so row 0 holds message 4 and row 3 holds message 1.
        View newest = row(list, 0);
        assertEquals("Siam Hotel", text(newest, R.id.fromText));
        assertEquals("Tue, 7 May 2024 09:05:00 +0700", text(newest, R.id.dateText));
        assertEquals("Re: Noisy air conditioner", text(newest, R.id.subjectText));
        assertTrue(unseen(newest));
        assertEquals("monitor", text(row(list, 1), R.id.fromText));
        assertFalse(unseen(row(list, 3)));

        newest.performClick();
        // Tapping a row passes the message number, not the row position: row 0 opens number 4.
        assertEquals(4, started(mailbox, MessageReaderActivity.class).getIntExtra("msgNumber", 0));

        // A long tap selects the row and paints its background in the blue_502 colour.
        row(list, 2).performLongClick();
        assertEquals(context().getColor(R.color.blue_502), ((ColorDrawable) row(list, 2).getBackground()).getColor());
        shadowOf(mailbox).clickMenuItem(R.id.del_mailbox);
        // Deleting the selection reloads the list with three rows. The oldest message moves up
        // from position 3 to position 2.
        Eventually.until("the reload", () -> count(list) == 3);
        assertEquals(context().getString(R.string.delete_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Noisy air conditioner", text(row(list, 2), R.id.subjectText));
    }

    @Test
    public void readerFoldsQuotesMarksSeenAndDeletes() {
        MailboxActivity mailbox = openMailbox();
        RecyclerView list = mailbox.findViewById(R.id.mailbox_recycler_view);
        row(list, 0).performClick();
        MessageReaderActivity reader = read(started(mailbox, MessageReaderActivity.class));
        assertEquals("From: Siam Hotel", text(reader, R.id.fromMsgText));
        assertEquals("Date: Tue, 7 May 2024 09:05:00 +0700", text(reader, R.id.dateMsgText));
        assertEquals("Re: Noisy air conditioner", text(reader, R.id.subjectTitleText));
        TextView body = reader.findViewById(R.id.bodyText);
        // Quoted history unfolds into "On date, sender wrote:" blocks, oldest first, then the
        // message's own text. Each block ends in a blank line.
        assertEquals("On 05/05/2024 09:30, Siam Hotel wrote:\nThe unit in room 12 is making noise.\n\n"
                + "On 06/05/2024 14:02, Cool Air Service wrote:\nWe can come on Tuesday at 10:00.\n\n"
                + "Thank you, Tuesday at 10:00 is fine.\n\n", body.getText().toString());
        // The oldest quote is blue, the next one red, and the message's own text carries no span.
        assertEquals(BLUE, colourOf(body, "The unit in room 12"));
        assertEquals(RED, colourOf(body, "We can come on Tuesday"));
        assertEquals(0, colourOf(body, "Thank you"));
        assertTrue(replyOffered(reader));

        // Opening the message marked it seen on the server. After a refresh one unseen message is
        // left and row 0 is grey.
        shadowOf(mailbox).clickMenuItem(R.id.refresh_list);
        Eventually.until("the message seen", () -> "1 new message".equals(mailbox.getSupportActionBar().getSubtitle()));
        assertFalse(unseen(row(list, 0)));

        // Delete in the reader removes the message, shows the toast and closes the reader. A
        // refresh then shows three rows.
        reader.findViewById(R.id.delete).performClick();
        Eventually.until("the reader closes", reader::isFinishing);
        assertEquals(context().getString(R.string.delete_message), ShadowToast.getTextOfLatestToast());
        shadowOf(mailbox).clickMenuItem(R.id.refresh_list);
        Eventually.until("the reload", () -> count(list) == 3);
    }

    @Test
    public void newMessageFromCustomerAndReplyFromReader() throws Exception {
        StubServer.setPaid(KEY, true);
        CustomerActivity customers = open(CustomerActivity.class, CustomerActivity.newIntent(context()));
        Eventually.until("the customers", () -> count(customers.findViewById(R.id.customer_list_recycler_view)) > 0);
        // Row 0 of the customer list is the hotel customer, and its mail icon opens compose with
        // that customer filled in as recipient.
        View siam = row(customers.findViewById(R.id.customer_list_recycler_view), 0);
        assertEquals("Siam Hotel", text(siam, R.id.aliasTextView));
        siam.findViewById(R.id.mailImageView).performClick();
        ComposeMessageActivity compose = open(ComposeMessageActivity.class, started(customers, ComposeMessageActivity.class));
        assertEquals("Siam Hotel", text(compose, R.id.toAddressText));
        ((TextView) compose.findViewById(R.id.subjectComposeText)).setText("Yearly check");
        send(compose, "The yearly check is due.");
        // The sent message is the first in the customer's mailbox, under the service's display
        // name. Its typed line becomes an HTML body line that ends in <br> and CRLF.
        JSONObject sent = mailboxOf(SIAM).getJSONObject(0);
        assertEquals("Yearly check", sent.getString("subject"));
        assertEquals("Cool Air Service", sent.getString("fromaddress"));
        assertTrue(sent.getString("message").contains("<body>\r\nThe yearly check is due.<br>\r\n</body>"));

        // Replying to message 4: the recipient is fixed and disabled, and the subject keeps its
        // single "Re: ".
        MessageReaderActivity reader = read(MessageReaderActivity.newIntent(context(), 4));
        ComposeMessageActivity answer = reply(reader);
        TextView to = answer.findViewById(R.id.toAddressText);
        assertEquals("Siam Hotel", to.getText().toString());
        assertFalse(to.isEnabled());
        assertEquals("Re: Noisy air conditioner", text(answer, R.id.subjectComposeText));
        // Each quoted message gets one more "<" and ">" the older it is: three for the oldest, one
        // for the message being answered.
        assertEquals("<<<On 05/05/2024 09:30, Siam Hotel wrote:>>>\r\n>>> The unit in room 12 is making noise.\r\n\r\n"
                + "<<On 06/05/2024 14:02, Cool Air Service wrote:>>\r\n>> We can come on Tuesday at 10:00.\r\n\r\n"
                + "<on: Tue, 7 May 2024 09:05:00 +0700, Siam Hotel wrote:>\r\n> Thank you, Tuesday at 10:00 is fine.\r\n\r\n",
                text(answer, R.id.bodyMessageText));
        send(answer, "See you on Tuesday.");
        // After sending, the reply screen goes back to the mailbox.
        started(answer, MailboxActivity.class);
        // The answered message, number 4 at index 3, now has its answered field set to "A".
        assertEquals("A", mailboxOf(KEY).getJSONObject(3).getString("answered"));
        JSONObject delivered = mailboxOf(SIAM).getJSONObject(1);
        assertEquals("Re: Noisy air conditioner", delivered.getString("subject"));
        // References list the message ids of the whole thread, oldest first, separated by single
        // spaces.
        assertEquals("<20240505093000.siam@acservice.example> <20240506140200.somchai@acservice.example> "
                + "<20240507090500.siam@acservice.example>", delivered.getString("references"));
    }

    @Test
    public void hourlyJobPostsTheNewMailNotification() {
        // Opening the customer list schedules the mail job, so the wait below ends once the job is
        // pending.
        open(CustomerActivity.class, CustomerActivity.newIntent(context()));
        JobScheduler scheduler = context().getSystemService(JobScheduler.class);
        Eventually.until("the hourly job", () -> !scheduler.getAllPendingJobs().isEmpty());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(MailJobService.class.getName(), job.getService().getClassName());
        // 3600000 ms is one hour, set as the job's minimum latency.
        assertEquals(3600000, job.getMinLatencyMillis());

        MailJobService service = Robolectric.buildService(MailJobService.class).create().get();
        // The job is started with null parameters. It keeps running after onStartJob returns and
        // finishes itself only when the count has arrived.
        service.onStartJob(null);
        // The job runs on until the count has arrived.
        assertFalse(shadowOf(service).getIsJobFinished());
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        Eventually.until("the notification", () -> shadowOf(notifications).size() > 0);
        assertTrue(shadowOf(service).getIsJobFinished());
        // Exactly one notification is posted, and its text holds the count of 2 from the stub.
        // Tapping it opens the mailbox.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New mail", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have 2 new mails", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MailboxActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Sender "null", the app's own host, close. */
    @Test
    public void readerShowsReplyAddressForNullSenderAndHidesReplyForOwnHost() {
        // Message 3 opens with no wait for a reply, and close finishes the reader at once.
        MessageReaderActivity monitor = read(MessageReaderActivity.newIntent(context(), 3));
        assertEquals("From: monitor", text(monitor, R.id.fromMsgText));
        assertFalse(replyOffered(monitor));
        monitor.findViewById(R.id.close).performClick();
        assertTrue(monitor.isFinishing());
    }

    /** No reference and one: the reader folds the quote, the reply quotes it by depth and sends it nested. */
    @Test
    public void repliesQuoteAndFoldZeroAndOneReference() throws Exception {
        MessageReaderActivity first = read(MessageReaderActivity.newIntent(context(), 1));
        // Message 1 has no reference, so the reader shows its text alone, without any quote
        // header.
        assertEquals("The unit in room 12 is making noise.\n\n", text(first, R.id.bodyText));
        ComposeMessageActivity plain = reply(first);
        assertEquals("Re: Noisy air conditioner", text(plain, R.id.subjectComposeText));
        // The reply quotes it as one depth-one block, headed with the message's full date and
        // sender.
        assertEquals("<on: Sun, 5 May 2024 09:30:00 +0700, Siam Hotel wrote:>\r\n"
                + "> The unit in room 12 is making noise.\r\n\r\n", text(plain, R.id.bodyMessageText));
        send(plain, "We can come on Tuesday.");
        // The sent HTML puts the header in a cite-prefix div and the quoted text in a blockquote
        // whose cite holds the quoted message's id.
        assertTrue(mailboxOf(SIAM).getJSONObject(0).getString("message").contains("<body>\r\n"
                + "<div class=\"moz-cite-prefix\">on: Sun, 5 May 2024 09:30:00 +0700, Siam Hotel wrote:<br>\r\n</div>\r\n"
                + "<blockquote type=\"cite\"\r\n cite=\"mid:20240505093000.siam@acservice.example\">\r\n" + META
                + "The unit in room 12 is making noise.<br>\r\n</blockquote>\r\nWe can come on Tuesday.<br>\r\n</body>"));

        MessageReaderActivity second = read(MessageReaderActivity.newIntent(context(), 2));
        TextView body = second.findViewById(R.id.bodyText);
        // Message 2 has one reference: the quoted part comes first, then the message's own text
        // after a blank line.
        assertEquals("on: Fri, 3 May 2024 10:00:00 +0700, Cool Air Service wrote:\nYour service contract ends in June.\n\n"
                + "Please send us the new service contract.\n", body.getText().toString());
        assertEquals(BLUE, colourOf(body, "Your service contract"));
        ComposeMessageActivity quoting = reply(second);
        assertEquals("Re: Service contract", text(quoting, R.id.subjectComposeText));
        // The reply quotes both. The referenced message is one level deeper than the message being
        // answered.
        assertEquals("<<on: Fri, 3 May 2024 10:00:00 +0700, Cool Air Service wrote:>>\r\n"
                + ">> Your service contract ends in June.\r\n\r\n"
                + "<on: Mon, 6 May 2024 08:15:00 +0700, River Cafe wrote:>\r\n"
                + "> Please send us the new service contract.\r\n\r\n", text(quoting, R.id.bodyMessageText));
        send(quoting, "It is attached.");
        JSONObject sent = mailboxOf("CUSRIVERCAFE0002").getJSONObject(0);
        // References are the earlier id followed by the id of the answered message.
        assertEquals("<20240503100000.somchai@acservice.example> <20240506081500.river@acservice.example>",
                sent.getString("references"));
        // The HTML nests the older quote inside the blockquote of the newer one, and the new text
        // follows after both blockquotes.
        assertTrue(sent.getString("message").contains("<body>\r\n"
                + "<div class=\"moz-cite-prefix\">on: Mon, 6 May 2024 08:15:00 +0700, River Cafe wrote:<br>\r\n</div>\r\n"
                + "<blockquote type=\"cite\"\r\n cite=\"mid:20240506081500.river@acservice.example\">\r\n" + META
                + "<div class=\"moz-cite-prefix\">on: Fri, 3 May 2024 10:00:00 +0700, Cool Air Service wrote:<br>\r\n</div>\r\n"
                + "<blockquote type=\"cite\"\r\n cite=\"mid:20240503100000.somchai@acservice.example\">\r\n" + META
                + "Your service contract ends in June.<br>\r\n</blockquote>\r\n"
                + "Please send us the new service contract.<br>\r\n</blockquote>\r\nIt is attached.<br>\r\n</body>"));
    }

    /** A plain-text reply from another mail client: shown and quoted whole, answered without "null". */
    @Test
    public void plainTextReplyIsShownQuotedAndAnswered() throws Exception {
        // Switches the stored login to the second account, whose message 1 is plain text.
        StoredLogin.logIn("nok", "Nok12345", "TCHNOK0000000002");
        MessageReaderActivity reader = read(MessageReaderActivity.newIntent(context(), 1));
        String text = "Friday at 9:00 is fine. On Thu, 9 May 2024 08:00, Nok Aircon wrote: > We can come on Friday at 9:00.";
        // The whole text is shown, with its inline "On ... wrote: >" left as it is rather than
        // folded.
        assertEquals(text, text(reader, R.id.bodyText).trim());
        ComposeMessageActivity compose = reply(reader);
        // The deeper quote block is empty, giving "<<>>" and ">> ", and the plain text forms the
        // depth-one block.
        assertEquals("<<>>\r\n>> \r\n\r\n<on: Thu, 9 May 2024 10:15:00 +0700, Vientiane Hotel wrote:>\r\n> " + text + " \r\n\r\n",
                text(compose, R.id.bodyMessageText));
        send(compose, "See you on Friday.");
        // The sent HTML does not contain the text "null" anywhere.
        assertFalse(mailboxOf("CUSVIENTIANE0006").getJSONObject(0).getString("message").contains("null"));
    }

    /** Reply before the message is there (here its load failed) opens nothing. */
    @Test
    public void replyWaitsForTheMessage() {
        StubServer.setReachable(false);
        // The message never loads while the server is unreachable, so the reply tap has nothing to
        // quote.
        MessageReaderActivity reader = open(MessageReaderActivity.class, MessageReaderActivity.newIntent(context(), 1));
        reader.findViewById(R.id.reply).performClick();
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /** Leaving the compose or reader screen before the server's answer: the request still acts, nothing fails. */
    @Test
    public void mailScreensLeftBeforeTheServerAnswers() throws Exception {
        // The request runs at the tap; its answer waits on the main looper until the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Compose is built directly from the customer key and name, not reached through the
        // customer list.
        ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.newIntent(context(), SIAM, "Siam Hotel")).setup();
        ((TextView) controller.get().findViewById(R.id.subjectComposeText)).setText("Yearly check");
        controller.get().findViewById(R.id.sendButton).performClick();
        // The screen is destroyed before the main looper runs, so the answer arrives with no
        // screen left. The message still reaches the server, and no toast is shown.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yearly check", mailboxOf(SIAM).getJSONObject(0).getString("subject"));
        assertNull(ShadowToast.getLatestToast());

        // A message left while it loads, and one left while it is deleted
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The first reader is destroyed before its load runs. The load then runs, and its answer
        // is delivered with the screen gone.
        Robolectric.buildActivity(MessageReaderActivity.class, MessageReaderActivity.newIntent(context(), 1))
                .setup().pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The second reader loads fully. It is destroyed after the delete tap but before the
        // delete runs, and the delete still removes the message, leaving three.
        ActivityController<MessageReaderActivity> reader = Robolectric.buildActivity(MessageReaderActivity.class,
                MessageReaderActivity.newIntent(context(), 1)).setup();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        reader.get().findViewById(R.id.delete).performClick();
        reader.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mailboxOf(KEY).length());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Long tap twice, select all then none, delete with nothing selected, delete everything. */
    @Test
    public void mailboxSelectionAndDeleteRules() {
        MailboxActivity mailbox = openMailbox();
        RecyclerView list = mailbox.findViewById(R.id.mailbox_recycler_view);
        // Two long taps on one row select it and then unselect it, so delete finds nothing and
        // shows the no-selection toast.
        row(list, 0).performLongClick();
        row(list, 0).performLongClick();
        shadowOf(mailbox).clickMenuItem(R.id.del_mailbox);
        assertEquals(context().getString(R.string.no_message_selected), ShadowToast.getTextOfLatestToast());
        shadowOf(mailbox).clickMenuItem(R.id.select_all);
        shadowOf(mailbox).clickMenuItem(R.id.select_none);
        // Clears the first toast, so the second check can only pass on a toast shown after select
        // all and then select none.
        ShadowToast.reset();
        shadowOf(mailbox).clickMenuItem(R.id.del_mailbox);
        assertEquals(context().getString(R.string.no_message_selected), ShadowToast.getTextOfLatestToast());

        shadowOf(mailbox).clickMenuItem(R.id.select_all);
        // Deleting everything empties the mailbox. The empty text is shown, the list is hidden
        // with no items, and the subtitle reads 0 new messages.
        shadowOf(mailbox).clickMenuItem(R.id.del_mailbox);
        TextView empty = mailbox.findViewById(R.id.empty_mailbox);
        Eventually.until("the empty mailbox", () -> empty.getVisibility() == View.VISIBLE
                && "0 new messages".equals(mailbox.getSupportActionBar().getSubtitle()));
        assertEquals(context().getString(R.string.no_mailbox), empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, count(list));
    }

    /** MailService's intent and the job: posted with unseen mail, not under a VisibleFragment, not without mail. */
    @Test
    public void notificationOnlyWithNewMailAndNothingVisible() {
        // Must run before any broadcast, so the notification receiver has the priority its
        // manifest declares.
        useManifestPriority();
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // With unseen mail and no screen showing, MailService posts exactly one notification.
        runMailService();
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();

        // While DeviceActivity is resumed, both the service and the job run. The wait counts two
        // VisibleFragment log lines, one for each cancelled broadcast, and no notification is
        // posted.
        ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class,
                DeviceActivity.newIntent(context(), SIAM)).setup();
        runMailService();
        Robolectric.buildService(MailJobService.class).create().get().onStartJob(null);
        Eventually.until("both broadcasts cancelled", () -> ShadowLog.getLogsForTag("VisibleFragment").size() == 2);
        assertEquals(0, shadowOf(notifications).size());
        device.pause().stop();

        // The second account has no unseen mail. Nothing is posted, and the job logs "No new
        // messages".
        StoredLogin.logIn("nok", "Nok12345", "TCHNOK0000000002");
        runMailService();
        Robolectric.buildService(MailJobService.class).create().get().onStartJob(null);
        Eventually.until("the job's answer", () -> ShadowLog.getLogsForTag("MailJobService").stream()
                .anyMatch(log -> log.msg.equals("No new messages")));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Robolectric registers the manifest's receivers without their priority; this gives
     * NotificationReceiver the priority that the manifest declares, as the system would.
     */
    private static void useManifestPriority() {
        // GET_RESOLVED_FILTER is needed so that ResolveInfo.filter is filled and its priority can
        // be read.
        ResolveInfo declared = context().getPackageManager().queryBroadcastReceivers(
                new Intent(MailService.ACTION_SHOW_NOTIFICATION).setPackage(context().getPackageName()),
                PackageManager.GET_RESOLVED_FILTER).get(0);
        // Copies that priority onto each registered NotificationReceiver's filter.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NotificationReceiver) {
                wrapper.getIntentFilter().setPriority(declared.filter.getPriority());
            }
        }
    }

    /** Runs MailService's intent as the system runs an IntentService: create, handle, destroy. */
    private static void runMailService() {
        IntentServiceController<MailService> service = Robolectric.buildIntentService(MailService.class,
                MailService.newIntent(context())).create();
        // onHandleIntent is called directly on the test thread with the controller's intent.
        service.get().onHandleIntent(service.getIntent());
        service.destroy();
        // Idling the main looper runs the broadcast the service sent, so the caller can check
        // notifications straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
