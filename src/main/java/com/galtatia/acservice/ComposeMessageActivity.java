/*
 * Starts the compose screen in one of two modes and hands the extras to the matching fragment
 * factory. replyIntent stores every field of the message being answered, while newIntent stores
 * only a key and an alias. createFragment reads them back under the same keys when the activity
 * builds its fragment.
 */
package com.galtatia.acservice;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ComposeMessageActivity extends SingleFragmentActivity {
    private static final String TAG = "ComposeMessageActivity";
    /**
     * The EXTRA keys link both intent factories to createFragment, so renaming a key on one side
     * alone breaks that link.
     */
    private static final String EXTRA_ADDRESS = "replyAddress";
    private static final String EXTRA_FROM = "fromAddress";
    private static final String EXTRA_SUBJECT = "subjectMessage";
    private static final String EXTRA_DATE = "dateMessage";
    private static final String EXTRA_MESSAGE = "messageBody";
    private static final String EXTRA_ID = "messageId";
    private static final String EXTRA_MESSAGE_ID = "message_Id";
    private static final String EXTRA_REFERENCES = "references";
    private static final String EXTRA_APIKEY = "apiKey";
    private static final String EXTRA_ALIAS = "officeName";
    @Override
    protected Fragment createFragment(){
        // Mode depends only on whether the reply address key exists. replyIntent always stores it,
        // so its intents take this branch even when the address value is null.
        if(getIntent().hasExtra(EXTRA_ADDRESS)) {
            // A missing message id extra reads as 0.
            return ComposeMessageFragment.replyInstance(getIntent().getStringExtra(EXTRA_ADDRESS),
                    getIntent().getStringExtra(EXTRA_FROM),
                    getIntent().getStringExtra(EXTRA_SUBJECT),
                    getIntent().getStringExtra(EXTRA_DATE),
                    getIntent().getStringExtra(EXTRA_MESSAGE),
                    getIntent().getStringExtra(EXTRA_MESSAGE_ID),
                    getIntent().getStringExtra(EXTRA_REFERENCES),
                    getIntent().getIntExtra(EXTRA_ID, 0));
        }else {
            return ComposeMessageFragment.newInstance(getIntent().getStringExtra(EXTRA_APIKEY),
                    getIntent().getStringExtra(EXTRA_ALIAS));
        }
    }
    /**
     * New-message intent; apiKey and alias go unchanged to the fragment's newInstance.
     */
    public static Intent newIntent(Context packageContext, String apiKey, String alias) {
        Intent intent = new Intent(packageContext, ComposeMessageActivity.class);
        intent.putExtra(EXTRA_APIKEY,apiKey);
        intent.putExtra(EXTRA_ALIAS,alias);
        return intent;
    }

    /**
     * Reply intent; message_Id and messageId are separate extras, one a string id and the other an
     * int id.
     */
    public static Intent replyIntent(Context packageContext, String reply_Address,
                                     String fromAddress, String subjectMessage,
                                     String dateMessage, String messageBody,
                                     String message_Id, String references, int messageId) {
        Intent intent = new Intent(packageContext, ComposeMessageActivity.class);
        intent.putExtra(EXTRA_ADDRESS,reply_Address);
        intent.putExtra(EXTRA_FROM,fromAddress);
        intent.putExtra(EXTRA_SUBJECT,subjectMessage);
        intent.putExtra(EXTRA_DATE,dateMessage);
        intent.putExtra(EXTRA_MESSAGE,messageBody);
        intent.putExtra(EXTRA_MESSAGE_ID,message_Id);
        intent.putExtra(EXTRA_REFERENCES,references);
        intent.putExtra(EXTRA_ID,messageId);
        return intent;
    }

}
