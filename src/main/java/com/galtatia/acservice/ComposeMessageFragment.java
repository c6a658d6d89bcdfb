/*
 * Compose screen for a new mail or a reply, chosen by whether a reply address argument is present.
 * In reply mode, onCreate packs the arguments into a ReplyMessage kept by the ViewModel. The
 * observer in onCreateView then turns that message's HTML quote chain into bracket-marked plain
 * text in the body field. On send, the click handler parses those markers back into nested
 * blockquote HTML, wraps it with sendHtml and posts the fields on an AsyncTask; a new mail's lines
 * are just joined with <br>. The observer fills toAddress, message_Id, references and messageId,
 * which sending later reads.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class ComposeMessageFragment extends Fragment {
    private static final String TAG = "ComposeMessageFragment";
    private static final String ARG_ADDRESS = "replyAddress";
    private static final String ARG_FROM = "fromyAddress";
    private static final String ARG_SUBJECT = "subjectMessage";
    private static final String ARG_DATE = "dateMessage";
    private static final String ARG_MESSAGE = "messageBody";
    private static final String ARG_ID = "messageId";
    private static final String ARG_MESSAGE_ID = "message_Id";
    private static final String ARG_REFERENCES = "references";
    private static final String ARG_APIKEY = "apikey";
    private static final String ARG_ALIAS = "aliasName";
    /**
     * Always replaced in onCreate by the logged-in user's key; the ARG_APIKEY argument goes to
     * toAddress instead.
     */
    private String mApiKey;
    private String mAliasName;
    private EditText mToAddress;
    private EditText mSubject;
    private EditText mMessageBody;
    private Button mSendMessage;
    /**
     * Id of the replied message, posted as the "id" field only in reply mode.
     */
    private int messageId;
    private String toAddress;
    /**
     * The replied message's Message-ID without its angle brackets, used as the cite id of the
     * outermost blockquote on send.
     */
    private String message_Id;
    /**
     * Reference ids stripped of brackets, in header order. Stays null when the references text is
     * "null", which the send handler counts as zero references.
     */
    private String[] references;
    /**
     * True in reply mode; it decides view setup, how the body is parsed on send and whether "id"
     * is posted.
     */
    private boolean isArgument;
    private ComposeMessageViewModel modelReplyMessage;
    private UserPreferences mUserPreferences;
    HttpParse httpParse = new HttpParse();
    private final String mUrlAddress = "https://esp8266.acservice.example:4599/";

    private final String composeMessage = "ComposeMessageService.php";
    /**
     * POST fields, kept across sends; each send overwrites the same keys.
     */
    private LinkedHashMap<String, String> mHashMap = new LinkedHashMap<>();

    /**
     * Stores every reply field as a fragment argument; onCreate reads them back under the same
     * keys.
     */
    public static ComposeMessageFragment replyInstance (String reply_Address,
                                                        String fromAddress, String subjectMessage,
                                                        String dateMessage, String messageBody,
                                                        String message_Id, String references, int messageId) {
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, reply_Address);
        args.putString(ARG_FROM, fromAddress);
        args.putString(ARG_SUBJECT, subjectMessage);
        args.putString(ARG_DATE, dateMessage);
        args.putString(ARG_MESSAGE, messageBody);
        args.putString(ARG_MESSAGE_ID, message_Id);
        args.putString(ARG_REFERENCES, references);
        args.putInt(ARG_ID, messageId);
        ComposeMessageFragment fragment = new ComposeMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The apikey value is later used as the recipient's local part, and aliasName as the text of
     * the To field.
     */
    public static ComposeMessageFragment newInstance (String apikey, String aliasName) {
        Bundle args = new Bundle();
        args.putString(ARG_APIKEY, apikey);
        args.putString(ARG_ALIAS, aliasName);
        ComposeMessageFragment fragment = new ComposeMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
         // Requires a logged-in user; the key used for sending always comes from here.
         mUserPreferences = new UserPreferences(getActivity());
         mApiKey = mUserPreferences.getLoggedInUser().getApikey();
            // The ViewModel is scoped to this fragment, so the reply message survives
            // configuration changes. createReplyMessage builds its LiveData only on the first
            // call.
            modelReplyMessage = new ViewModelProvider(this)
                    .get(ComposeMessageViewModel.class);
            modelReplyMessage.createReplyMessage();
            // Assumes arguments set by a factory method; a null reply address selects new-message
            // mode.
            if (getArguments().getString(ARG_ADDRESS) != null) {
                isArgument = true;
                String replyAddress;
                String fromAddress;
                String subjectMessage;
                String messageBody;
                String dateMessage;
                String messageId;
                String references;
                int id;
                replyAddress = getArguments().getString(ARG_ADDRESS);
                fromAddress = getArguments().getString(ARG_FROM);
                subjectMessage = getArguments().getString(ARG_SUBJECT);
                dateMessage = getArguments().getString(ARG_DATE);
                messageBody = getArguments().getString(ARG_MESSAGE);
                messageId = getArguments().getString(ARG_MESSAGE_ID);
                references = getArguments().getString(ARG_REFERENCES);
                id = getArguments().getInt(ARG_ID);

                Log.i(TAG, "address "+replyAddress+" from "+fromAddress);
                // The message is parked in the ViewModel so the observer in onCreateView can read
                // it back.
                ReplyMessage replyMessage = new ReplyMessage();
                replyMessage.setApiKey(mApiKey);
                replyMessage.setToAddress(replyAddress);
                replyMessage.setFromAddress(fromAddress);
                replyMessage.setSubject(subjectMessage);
                replyMessage.setDate(dateMessage);
                replyMessage.setMessage(messageBody);
                replyMessage.setMessageId(messageId);
                replyMessage.setReferences(references);
                replyMessage.setId(id);
                modelReplyMessage.setReplyMessage(replyMessage);
            }else {
                toAddress = getArguments().getString(ARG_APIKEY);
                mAliasName = getArguments().getString(ARG_ALIAS);
                isArgument = false;
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_compose_message,container,false);

        mToAddress = v.findViewById(R.id.toAddressText);
        mSubject = v.findViewById(R.id.subjectComposeText);
        mMessageBody = v.findViewById(R.id.bodyMessageText);
        if (isArgument) {

            // Each getReplyMessage call posts the stored message from a background thread. This
            // lambda therefore runs later on the main thread, with the activity as lifecycle
            // owner.
            modelReplyMessage.getReplyMessage().observe(getActivity(), replyMessage ->
            {
                messageId = replyMessage.getId();
                String subject;
                toAddress = replyMessage.getToAddress();
                // Keeps the text between the first '<' and the first '>', e.g. "<abc@host>" gives
                // "abc@host"; with no '>' the substring call throws.
                message_Id =  replyMessage.getMessageId().substring(replyMessage.getMessageId().indexOf('<')+1,
                        replyMessage.getMessageId().indexOf('>'));
                // A subject already containing "Re: " anywhere is kept unchanged; otherwise it
                // gets the prefix once.
                if (replyMessage.getSubject().contains("Re: ")) {
                    subject = replyMessage.getSubject();
                }else {
                    subject = "Re: "+ replyMessage.getSubject();
                }
                // Collects the rendered quote sections of all references, in index order.
                String mfullRef="";
                String plainBody = replyMessage.getMessage();
                String moz_quote_pre = "<div class=\"moz-cite-prefix\">";
                String plainRefBody;

                // Collapse whitespace between tags and line breaks so cite blocks can be matched as plain text
                plainBody = plainBody.replaceAll("(?:>)(\\s*)<", "><");
                // CRLFs become spaces and runs of spaces shrink to one, so the markup matches the
                // single-line header strings built below.
                plainBody = plainBody.replace("\r\n", " ");
                plainBody = plainBody.replaceAll("( )+", " ");

                // Only the literal text "null" skips the quote chain.
                if (!replyMessage.getReferences().equals("null")){
                    // Split on single spaces; each part is expected to hold one "<id>".
                    references = replyMessage.getReferences().split(" ");
                    String[] moz_quote_pre_ref= new String[references.length];
                    String[] moz_quote_pre_raw = new String[references.length];
                    String[] moz_quote_pre_text = new String[references.length];
                    String[] message_text_ref= new String[references.length];
                    // Working copy from which the nested cite prefixes are stripped while reading them
                    String quoteBody = plainBody;

                    // First pass, from the last reference to the first. It finds each reference's
                    // cite prefix: the text between a moz-cite-prefix div and the blockquote
                    // header naming that reference.
                    for (int i = references.length-1; i >= 0; i--) {
                        references[i] = references[i].substring(references[i].indexOf('<')+1,
                                references[i].indexOf('>'));
                        moz_quote_pre_ref[i] = "</div><blockquote type=\"cite\" cite=\"mid:"
                                +references[i]+ "\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">";

                        // Tries the header with "Content-Type" first, then retries with the
                        // lowercase "content-type" spelling; a quote in neither form gets an empty
                        // prefix.
                        if (TextUtils.isEmpty(moz_quote_pre_raw[i] =
                                StringUtils.substringBetween(quoteBody, moz_quote_pre, moz_quote_pre_ref[i]))) {
                            moz_quote_pre_ref[i] = "</div><blockquote type=\"cite\" cite=\"mid:"
                                    +references[i]+ "\"><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">";
                            moz_quote_pre_raw[i] = StringUtils.defaultString(
                                    StringUtils.substringBetween(quoteBody, moz_quote_pre, moz_quote_pre_ref[i]));
                        }
                        // The flags overload of Html.fromHtml exists only from API 24; older
                        // devices use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            moz_quote_pre_text[i] = Html.fromHtml(moz_quote_pre_raw[i],0).toString();
                        }else{
                            moz_quote_pre_text[i] = Html.fromHtml(moz_quote_pre_raw[i]).toString();
                        }
                        // Only the first line of the prefix text is kept.
                        moz_quote_pre_text[i] = moz_quote_pre_text[i].split("\n")[0];

                        String mtextCite = "";
                        String mbracket = "";
                        // Wraps the prefix in references.length+1-i pairs of markers. With two
                        // references, i=1 gives "<<text>>" and i=0 gives "<<<text>>>"; the replied
                        // message itself later gets one pair.
                        for (int j = 0; j < references.length +1-i ; j++) {
                            mbracket = mbracket + ">";
                            mtextCite = mtextCite + "<";
                        }
                        moz_quote_pre_text[i]= mtextCite + moz_quote_pre_text[i]+mbracket+"\r\n";


                        // Removing this prefix and header lets the lookup for the next, earlier
                        // reference reach its own prefix instead of this one. Index 0 needs no
                        // removal because no lookup follows it.
                        if (i > 0) {
                            quoteBody = StringUtils.remove(quoteBody, moz_quote_pre+moz_quote_pre_raw[i]+moz_quote_pre_ref[i]);
                        }

                    }
                    // Second pass, from the first reference to the last. It takes each reference's
                    // quoted text up to the first closing blockquote, trying the same two header
                    // spellings.
                    for (int k = 0; k < references.length; k++) {
                        plainRefBody = "<blockquote type=\"cite\" cite=\"mid:"
                                +references[k]+ "\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">";
                        String citeText = StringUtils.substringBetween(plainBody, plainRefBody, "</blockquote>");

                        if (TextUtils.isEmpty(citeText)) {
                            plainRefBody = "<blockquote type=\"cite\" cite=\"mid:"
                                    +references[k]+ "\"><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">";
                            citeText = StringUtils.defaultString(
                                    StringUtils.substringBetween(plainBody, plainRefBody, "</blockquote>"));
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            message_text_ref[k] = Html.fromHtml(citeText,0).toString();
                        }else{
                            message_text_ref[k] = Html.fromHtml(citeText).toString();
                        }

                        // The section starts with the prefix line from the first pass, followed by
                        // every text line.
                        String[] arrayMessageTextCites = message_text_ref[k].split("\n");
                        message_text_ref[k] = moz_quote_pre_text[k];

                        String bracket = "";
                        // Same count as the prefix markers, so with two references, index 0 lines
                        // start ">>> " and index 1 lines start ">> ".
                        for (int j = 0; j < references.length +1-k ; j++) {
                            bracket = bracket + ">";
                        }

                        for (int i = 0; i < arrayMessageTextCites.length; i++) {

                            message_text_ref[k] = message_text_ref[k]+bracket+" "+arrayMessageTextCites[i]+"\r\n";
                        }

                        // The empty line ends the section; the send handler counts these to move
                        // to the next section.
                        message_text_ref[k] = message_text_ref[k]+"\r\n";

                        mfullRef = mfullRef+ message_text_ref[k];

                        // Drops the whole section so it is not quoted a second time with the
                        // replied message's own body below.
                        plainBody = StringUtils.remove(plainBody, moz_quote_pre+moz_quote_pre_raw[k]+"</div>"+
                                plainRefBody+citeText+"</blockquote>");
                    }
                }
                // The replied message's header gets one marker pair, matching the last section the
                // send handler expects.
                String wrote = "<on: "+ replyMessage.getDate()+", ";
                // With the from address "null", the To field shows the stored to address plus the
                // service domain.
                if (replyMessage.getFromAddress().equals("null")){
                    mToAddress.setText(replyMessage.getToAddress()+"@acservice.example");
                    wrote = wrote+ replyMessage.getToAddress()+" wrote:>\r\n";
                }else {
                    mToAddress.setText(replyMessage.getFromAddress());
                    wrote = wrote+ replyMessage.getFromAddress()+" wrote:>\r\n";
                }
                String bodyPart = mfullRef+wrote;
                // A message without a plain <body> tag, such as a plain-text one, is quoted whole.
                String messageBodyHtml = StringUtils.defaultString(
                        StringUtils.substringBetween(plainBody, "<body>", "</body>"), plainBody);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageBodyHtml = Html.fromHtml(messageBodyHtml,0).toString();
                }else{
                    messageBodyHtml = Html.fromHtml(messageBodyHtml).toString();
                }
                // Every body line is quoted with a single "> ".
                String[] arrayMessageText = messageBodyHtml.split("\n");
                String messageBodyRef = "";
                for (int i = 0; i < arrayMessageText.length; i++) {
                    messageBodyRef = messageBodyRef+"> "+arrayMessageText[i]+"\r\n";
                }
                // Quote sections come first, then the header line, the quoted body and a blank
                // line. The cursor goes to the end so the reply is typed below.
                String message_text = bodyPart+messageBodyRef+"\r\n";

                // The recipient cannot be edited in reply mode.
                mToAddress.setEnabled(false);
                mSubject.setText(subject);
                mMessageBody.setText(message_text);
                mMessageBody.setSelection(mMessageBody.getText().length());
                mMessageBody.requestFocus();
            });
        }else {
            // Only for display; sending uses toAddress, never this field's text.
            mToAddress.setText(mAliasName);

        }

        mSendMessage = v.findViewById(R.id.sendButton);
        mSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String composeMessageBody = "";
                String[] outBody;
                ComposeMessage composeMessage = new ComposeMessage();
                composeMessage.setApiKey(mApiKey);
                // In new-message mode toAddress holds the value passed as apikey.
                composeMessage.setToAddress(toAddress+"@acservice.example");
                composeMessage.setSubject(mSubject.getText().toString());
                // Lines keep the "\r" of the "\r\n" the observer wrote, so a blank line is exactly
                // "\r" and quoted text is read up to "\r".
                outBody = mMessageBody.getText().toString().split("\n");
                if (isArgument) {
                    int i,j,k;
                    String moz_quote_pre_out_ref = "";
                    String[] output_body_ref;
                    String[] output_body;
                    String mtextCite = "";
                    String mbracket = "";
                    String mfullRef = "";
                    String message_from_ref = "";
                    boolean isRef = true;
                    boolean isAnswer_ref = false;
                    // One section per reference, plus one for the replied message.
                    int mReference = references != null ? references.length : 0;
                    output_body_ref = new String[mReference+1];
                    output_body = new String[mReference+1];
                    i = 0;
                    // Split the quoted text back into its cite sections; sections are separated by empty lines
                    for (j=0; j < outBody.length; j++) {

                        // At each section start the marker run is rebuilt with mReference+1-i
                        // characters. With two references, sections 0, 1 and 2 use 3, 2 and 1, as
                        // the observer wrote them.
                        if (isRef) {
                            for (k = 0; k < mReference+1-i ; k++) {
                                mbracket = mbracket + ">";
                                mtextCite = mtextCite + "<";
                            }
                            isRef = false;
                        }

                        // A line wrapped in the section's markers is its cite prefix; a later such
                        // line replaces an earlier one.
                        if (!TextUtils.isEmpty(StringUtils.substringBetween(outBody[j],mtextCite,mbracket))) {
                            message_from_ref = StringUtils.substringBetween(outBody[j],mtextCite,mbracket);
                            output_body_ref[i] = message_from_ref+"<br>";
                        }
                        // A line containing the marker run and a space is quoted text; the part up
                        // to "\r" is appended with a <br>.
                        if (!TextUtils.isEmpty(StringUtils.substringAfter(outBody[j],mbracket+" "))){
                            if (TextUtils.isEmpty(output_body[i])) {
                                output_body[i] = StringUtils.substringBetween(outBody[j],mbracket+" ","\r")+"<br>\r\n";
                            }else {
                                output_body[i] = output_body[i]+StringUtils.substringBetween(outBody[j],mbracket+" ","\r")+"<br>\r\n";
                            }
                        }
                        // Set only after the last section closes, so these are the user's own
                        // lines below the quote. It is tested before the "\r" check, so the
                        // closing blank line itself is left out.
                        if (isAnswer_ref) {
                            moz_quote_pre_out_ref = moz_quote_pre_out_ref+outBody[j]+"<br>\r\n";
                        }

                        // A blank line closes the current section; after the last one, lines go to
                        // the answer text.
                        if (outBody[j].equals("\r")) {
                            i = i+1;
                            if (i < mReference+1){
                                mtextCite = "";
                                mbracket = "";
                                isRef = true;
                            }else {
                                isAnswer_ref = true;
                            }
                        }

                    }
                    // Each section wraps the ones built before it in a nested blockquote; a section
                    // without its "<...>" line gets an empty cite prefix
                    for (j=0; j < mReference+1; j++) {
                        // The last section, the replied message, cites message_Id; the others cite
                        // their reference id. Each pass puts the blockquote built so far inside
                        // the new one, ahead of this section's lines, so section 0 ends up
                        // innermost.
                        if (j == mReference) {
                            mfullRef = "<div class=\"moz-cite-prefix\">"+StringUtils.defaultString(output_body_ref[j])+"\r\n</div>\r\n"+
                                    "<blockquote type=\"cite\"\r\n cite=\"mid:"+
                                    message_Id+"\">\r\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"+
                                    mfullRef+output_body[j]+"</blockquote>\r\n";
                        }else {
                            mfullRef = "<div class=\"moz-cite-prefix\">"+StringUtils.defaultString(output_body_ref[j])+"\r\n</div>\r\n"+
                                    "<blockquote type=\"cite\"\r\n cite=\"mid:"+
                                    references[j]+"\">\r\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"+
                                    mfullRef+output_body[j]+"</blockquote>\r\n";
                        }
                    }
                    // The user's answer text follows the quote chain.
                    mfullRef = mfullRef+moz_quote_pre_out_ref;
                    composeMessage.setMessage(sendHtml(mfullRef));
                    // Only reply mode sets the id, and only reply mode posts it.
                    composeMessage.setId(messageId);
                }else {
                    // New message: each line becomes a line ending in <br>.
                    for (int i = 0; i < outBody.length; i++) {

                        composeMessageBody = composeMessageBody+ outBody[i]+ "<br>\r\n";
                    }
                    composeMessage.setMessage(sendHtml(composeMessageBody));
                }

                ComposeMessageFunction(composeMessage);
            }
        });
        return v;
    }

    /**
     * Runs the POST on an AsyncTask; the local task class reads and writes the fragment's map, URL
     * and isArgument.
     */
    public void ComposeMessageFunction(ComposeMessage composeMessage) {
        class ComposeMessageClass extends AsyncTask<ComposeMessage, Void, String> {

            private String mFinalResult;

            @Override
            protected String doInBackground(ComposeMessage... composeMessage) {
                mHashMap.put("api_key",composeMessage[0].getApiKey());
                mHashMap.put("toAddress",composeMessage[0].getToAddress());
                mHashMap.put("subject",composeMessage[0].getSubject());
                mHashMap.put("message",composeMessage[0].getMessage());
                if (isArgument) {
                    mHashMap.put("id", String.valueOf(composeMessage[0].getId()));
                }
                try {
                    // The endpoint is the base URL plus the script name held in the fragment's
                    // composeMessage field, which the parameter of the same name hides here.
                    mFinalResult = httpParse.postRequest(mHashMap, mUrlAddress + ComposeMessageFragment.this.composeMessage, "POST");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, mFinalResult);
                return mFinalResult;
            }

            @Override
            protected void onPostExecute(String finalResult) {
                super.onPostExecute(finalResult);
                // The screen may have been left while the mail was sent; nothing is left to show
                // the result in.
                if (!isAdded()) return;

                // Only this exact reply counts as success; any other text is shown as received.
                if (finalResult.equals("Mail has been sent successfully!")) {
                    Toast.makeText(getActivity(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getActivity(), finalResult, Toast.LENGTH_SHORT).show();
                }
                // The compose screen closes either way; after a reply the mailbox is opened.
                getActivity().finish();
                if (isArgument) {
                    Intent intent = MailboxActivity.newIntent(getActivity());
                    startActivity(intent);
                }
            }
        }
        ComposeMessageClass composeMessageClass = new ComposeMessageClass();
        composeMessageClass.execute(composeMessage);
    }

    /**
     * Wraps the body in a minimal HTML document declaring UTF-8; the message text is inserted
     * unchanged.
     */
    private String sendHtml(String message) {
        String finalHtml="";
        finalHtml = finalHtml  + "<html>\r\n<head>\r\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n" +
                "</head>\r\n<body>\r\n"+message+"</body>\r\n</html>";
        return finalHtml;
    }
}
