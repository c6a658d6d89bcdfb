/*
 * Fetches one message by id from the server with the logged-in user's API key and shows its
 * sender, date, subject and HTML body. The raw reply is handed to a MessageReaderViewModel, and
 * the view is filled by observing that model; after recreation the model is observed again instead
 * of fetching anew. updateUI pulls quoted replies out of the body by matching cite markers built
 * from each reference id and lists them first, in alternating colours. The bottom bar opens
 * ComposeMessageActivity with the loaded fields, deletes the message on the server and then
 * closes, or closes at once.
 */
package com.galtatia.acservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.apache.commons.lang3.StringUtils;

public class MessageReaderFragment extends Fragment {
    private TextView mFromAddress;
    private BottomNavigationView bottomNavigationMail;
    private Menu menu;
    private TextView mDateMessage;
    private TextView mSubjectMessage;
    private TextView mMessageBody;
    /**
     * Reply text of whichever request ran last; both tasks write it.
     */
    private String mFinalResult;
    private String mApiKey;
    private UserPreferences mUserPreferences;
    private MessageReaderViewModel modelMessage;
    /**
     * MESSAGE_ID and CONNECTION are saved-state keys; ARG_MESSAGE_ID is the arguments key set by
     * newInstance.
     */
    private static final String MESSAGE_ID =
            "messageId";
    private static final String ARG_MESSAGE_ID =
            "message_id";
    private static final String CONNECTION =
            "connection";
    private int messageId;
    /**
     * Set from httpParse.isRequestUrl in each task's background step and read in its
     * onPostExecute, so only the outcome of the latest request is seen.
     */
    private boolean mConnection;
    private String msgBody;
    private final String TAG = "messageReader";
    /**
     * One HttpParse is shared by the read and delete tasks; its isRequestUrl reflects the last
     * request made.
     */
    HttpParse httpParse = new HttpParse();

    private final String mUrlAddress =
            "https://service.example:4599/";
    private final String messageReader =
            "MessageReader.php?api_key=";
    private final String deleteMessage =
            "DeleteMessage.php?api_key=";

    /**
     * The id travels in the fragment arguments, so it is still there when the fragment is
     * recreated.
     */
    public static MessageReaderFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, id);

        MessageReaderFragment fragment = new MessageReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPreferences = new UserPreferences(getActivity());
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // Scoped to this fragment, the model outlives configuration changes, so a recreated view
        // can show the message already loaded.
        modelMessage = new ViewModelProvider(this,
                new SavedStateViewModelFactory(requireActivity().getApplication(),
                        this)).get(MessageReaderViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_reader, container,
                false);
        mFromAddress = view.findViewById(R.id.fromMsgText);
        mDateMessage = view.findViewById(R.id.dateMsgText);
        mSubjectMessage = view.findViewById(R.id.subjectTitleText);
        mMessageBody = view.findViewById(R.id.bodyText);

        bottomNavigationMail = view.findViewById(R.id.bottomNavigationMail);
        bottomNavigationMail.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.reply) {
                    // Before the message has loaded, or after loading failed, there is nothing
                    // to reply to.
                    if (modelMessage.getMessageReader().getValue() == null) {
                        return false;
                    }
                    ReplyMessage replyMessage = new ReplyMessage();
                    // The loaded message is delivered to the observer at once, so it fills
                    // replyMessage before the intent below is built, and then removes itself.
                    modelMessage.getMessageReader()
                            .observe(getActivity(),
                                    new Observer<MessageReader>() {
                                        @Override
                                        public void onChanged(@Nullable MessageReader messageReader) {
                                            replyMessage.setToAddress(messageReader.getReply());
                                            replyMessage.setFromAddress(messageReader.getFrom());
                                            replyMessage.setDate(messageReader.getDate());
                                            replyMessage.setSubject(messageReader.getSubject());
                                            replyMessage.setMessage(messageReader.getMessageBody());
                                            replyMessage.setMessageId(messageReader.getMessageId());
                                            replyMessage.setReferences(messageReader.getReferences());
                                            replyMessage.setId(messageId);
                                            modelMessage.getMessageReader().removeObserver(this);
                                        }
                                    });
                    // Passes every field copied from the loaded message, plus this message's id.
                    Intent intent = ComposeMessageActivity
                            .replyIntent(getActivity(),
                                    replyMessage.getToAddress(),
                                    replyMessage.getFromAddress(),
                                    replyMessage.getSubject(),
                                    replyMessage.getDate(),
                                    replyMessage.getMessage(),
                                    replyMessage.getMessageId(),
                                    replyMessage.getReferences(),
                                    replyMessage.getId());
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.delete) {
                    // Sends the delete request; the activity finishes only after a connected
                    // reply.
                    DeleteMessageFunction(mApiKey, messageId);
                    return true;
                } else if (itemId == R.id.close) {
                    // Finishes the hosting activity directly, without setting a result.
                    getActivity().finish();
                    return true;
                }
                // Items not handled above are not shown as selected.
                return false;
            }
        });

        // A null tint list shows the menu icons in their own colours instead of a uniform tint.
        bottomNavigationMail.setItemIconTintList(null);

        // Kept so updateUI can show or hide the reply item.
        menu = bottomNavigationMail.getMenu();

        // On recreation no request is sent: the id and connection flag come from the Bundle, and
        // the view is refilled from the message the model already holds.
        if (savedInstanceState != null) {
            mConnection = savedInstanceState.getBoolean(CONNECTION);
            messageId = savedInstanceState.getInt(MESSAGE_ID);

            modelMessage.getMessageReader().observe(getActivity(),
                    messageReader -> {
                        updateUI(messageReader);
                    });
        } else {
            // First creation: the flag starts false until the request reports, and the id comes
            // from the arguments set by newInstance.
            mConnection = false;
            messageId = getArguments().getInt(ARG_MESSAGE_ID);
            // The view is filled only when the reply arrives.
            MessageReaderFunction(mApiKey, messageId);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONNECTION, mConnection);
        outState.putInt(MESSAGE_ID, messageId);
    }

    // Function to read Message
    public void MessageReaderFunction(final String apiKey, int messageId) {
        class MessageReaderClass extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                String checkApiKey = params[0];
                // The id crosses into the task as text and is parsed back; this local shadows the
                // field of the same name.
                int messageId = Integer.parseInt(params[1]);
                mFinalResult = httpParse.updateRequest(
                        messageReader + checkApiKey + "&id=" + messageId,
                        mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                Log.i(TAG, mFinalResult);
                return mFinalResult;
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                // The ViewModel is updated only on success, but the observer is attached anyway,
                // so any value already held there is still shown. A screen left while loading has
                // nothing to show it in.
                if (mConnection) {
                    //Save to ViewModel
                    modelMessage.setMessageReader(data);
                }
                if (!isAdded()) return;
                // The activity is the lifecycle owner, so this observer stays until the activity
                // is destroyed; each completed fetch adds another one.
                modelMessage.getMessageReader()
                        .observe(getActivity(), new Observer<MessageReader>() {
                            @Override
                            public void onChanged(@Nullable MessageReader messageReader) {
                                updateUI(messageReader);
                            }
                        });
            }
        }
        MessageReaderClass messageReaderClass = new MessageReaderClass();
        messageReaderClass.execute(apiKey, String.valueOf(messageId));
    }

    // Function to delete Message
    public void DeleteMessageFunction(final String apiKey, int messageId) {
        class DeleteMessageClass extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                String checkApiKey = params[0];
                int messageId = Integer.parseInt(params[1]);
                mFinalResult = httpParse.updateRequest(
                        deleteMessage + checkApiKey + "&id=" + messageId,
                        mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                Log.i(TAG, mFinalResult);
                return mFinalResult;
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                // The screen may have been left while the message was deleted.
                if (!isAdded()) return;
                if (mConnection) {
                    // Only this exact reply shows the localised message; any other reply text is
                    // shown as it is. The activity finishes in both cases, while an unconnected
                    // request shows nothing and leaves the screen open.
                    if (data.equals("Message has been deleted")) {
                        Toast.makeText(getActivity(),
                                R.string.delete_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(),
                                data,
                                Toast.LENGTH_SHORT).show();
                    }
                    getActivity().finish();
                }
            }
        }
        DeleteMessageClass deleteMessageClass = new DeleteMessageClass();
        deleteMessageClass.execute(apiKey, String.valueOf(messageId));
    }

    /**
     * Runs from the model observers after onCreateView, which sets the menu and the text views
     * written here.
     */
    private void updateUI(MessageReader messageReader) {
        MenuItem menuItemReply = menu.findItem(R.id.reply);
        mSubjectMessage.setText(messageReader.getSubject());

        // The sender field may hold the text "null", and then the reply address is shown as the
        // sender.
        if (messageReader.getFrom().equals("null")) {
            mFromAddress
                    .setText(getString(R.string.fromMsg, messageReader.getReply()));
        } else {
            mFromAddress
                    .setText(getString(R.string.fromMsg, messageReader.getFrom()));
        }

        mDateMessage.setText(getString(R.string.dateMsg, messageReader.getDate()));

        // Detect Inline Quote
        String body = messageReader.getMessageBody()
                .replaceAll("(?:>)(\\s*)<", "><").replace("\r\n", " ")
                .replaceAll("( )+", " ");

        String messageBody = "";
        Log.i(TAG, messageReader.getMessageBody());
        // References is a space-separated list of ids such as "<x@h> <y@h>"; when it is the text
        // "null", the body is shown without quote extraction.
        if (!messageReader.getReferences().equals("null")) {
            String[] references = messageReader.getReferences().split(" ");

            // One prefix slot and one quote slot per reference; quote slots whose marker is not
            // found stay null.
            String[] prefix = new String[references.length];
            String[] quote = new String[references.length];
            // The prefixes are searched in a working copy; the quotes below use the original body
            String prefixBody = body;
            // Searches from the last reference to the first. substringBetween starts at the first
            // prefix div in the text, so after each match the matched div and marker are cut from
            // prefixBody, and the next search starts at the following prefix div.
            for (int i = references.length - 1; i >= 0; i--) {
                boolean prefixNotFound = false;
                // Keeps what lies between the angle brackets, so "<x@h>" becomes "x@h", the form
                // used in the cite="mid:" markers.
                references[i] = references[i].substring(references[i]
                        .indexOf('<') + 1, references[i].indexOf('>'));
                prefix[i] = StringUtils.substringBetween(prefixBody,
                        "<div class=\"moz-cite-prefix\">",
                        "</div><blockquote type=\"cite\" cite=\"mid:" +
                                references[i] +
                                "\"><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                                "charset=UTF-8\">");

                // Each marker is tried with "Content-Type" and then with lower-case
                // "content-type", since either casing can appear in the meta tag. A prefix
                // found in neither form is left empty.
                if (TextUtils.isEmpty(prefix[i])) {
                    prefixNotFound = true;
                    prefix[i] = StringUtils.defaultString(StringUtils.substringBetween(prefixBody,
                            "<div class=\"moz-cite-prefix\">",
                            "</div><blockquote type=\"cite\" cite=\"mid:"
                                    + references[i] +
                                    "\"><meta http-equiv=\"content-type\" content=\"text/html; " +
                                    "charset=UTF-8\">"));
                }

                // Index 0 is searched last, so nothing needs cutting after it.
                if (i > 0) {
                    if (!prefixNotFound) {
                        prefixBody = StringUtils.remove(prefixBody,
                                "<div class=\"moz-cite-prefix\">"
                                        + prefix[i] +
                                        "</div><blockquote type=\"cite\" cite=\"mid:"
                                        + references[i] +
                                        "\"><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                                        "charset=UTF-8\">");
                    } else {
                        prefixBody = StringUtils.remove(prefixBody,
                                "<div class=\"moz-cite-prefix\">"
                                        + prefix[i] +
                                        "</div><blockquote type=\"cite\" cite=\"mid:"
                                        + references[i] +
                                        "\"><meta http-equiv=\"content-type\" content=\"text/html; " +
                                        "charset=UTF-8\">");
                    }
                }
            }
            // Quotes are taken in reference order from the real body. Each runs from its marker to
            // the first "</blockquote>" after it, and the matched prefix, marker and quote are
            // then cut from body, so only the unquoted text remains there.
            for (int i = 0; i < references.length; i++) {
                boolean quoteNotFound = false;
                String quoteFound = StringUtils.substringBetween(body,
                        "<blockquote type=\"cite\" cite=\"mid:"
                                + references[i] +
                                "\"><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                                "charset=UTF-8\">", "</blockquote>");

                // An empty match also falls back to the lower-case marker; a match found that way
                // is kept even if it is empty.
                if (TextUtils.isEmpty(quoteFound)) {
                    quoteNotFound = true;
                    quoteFound = StringUtils.substringBetween(body,
                            "<blockquote type=\"cite\" cite=\"mid:" +
                                    references[i] +
                                    "\"><meta http-equiv=\"content-type\" content=\"text/html; " +
                                    "charset=UTF-8\">",
                            "</blockquote>");
                }
                // A quote in another markup, or none, stays in the body and gets no block here.
                if (quoteFound == null) {
                    continue;
                }

                // Colours alternate by index, even indexes blue and odd ones red, so three
                // references give blue, red, blue.
                if (i % 2 == 1) {
                    quote[i] = prefix[i] + "" +
                            "<font color='#FF0000'>" +
                            quoteFound +
                            "</font>";
                } else {
                    quote[i] = prefix[i] + "" +
                            "<font color='#0000FF'>" +
                            quoteFound +
                            "</font>";
                }
                // Each quote is followed by a line break in the combined text, which is shown
                // before the remaining body.
                messageBody += quote[i] + "<br>";

                // The removal uses the same meta-tag casing that matched the quote; if the built
                // string is not present, body is left unchanged.
                if (!quoteNotFound) {
                    body = StringUtils.remove(body,
                            "<div class=\"moz-cite-prefix\">" +
                                    prefix[i] +
                                    "</div><blockquote type=\"cite\" cite=\"mid:" +
                                    references[i] +
                                    "\"><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                                    "charset=UTF-8\">" +
                                    quoteFound + "</blockquote>");
                } else {
                    body = StringUtils.remove(body,
                            "<div class=\"moz-cite-prefix\">" +
                                    prefix[i] +
                                    "</div><blockquote type=\"cite\" cite=\"mid:" +
                                    references[i] +
                                    "\"><meta http-equiv=\"content-type\" content=\"text/html; " +
                                    "charset=UTF-8\">" +
                                    quoteFound + "</blockquote>");
                }
            }
        }

        // Quotes come first, then the remaining <body> content; a message without a <body> tag,
        // such as a plain-text one, is shown whole.
        String replaceMessageBody = messageBody +
                StringUtils.defaultString(StringUtils.substringBetween(body, "<body>", "</body>"), body);

        // The flags form of fromHtml exists from API 24; older releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMessageBody.setText(Html.fromHtml(replaceMessageBody,
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            mMessageBody.setText(Html.fromHtml(replaceMessageBody));
        }

        // Replying is hidden for messages from this one host and shown for all others.
        if ((messageReader.getHost()).equals("esp8266.com")) {
            menuItemReply.setVisible(false);
        } else {
            menuItemReply.setVisible(true);
        }
    }
}
