/*
 * Shows the user's mail headers in a list and keeps them in step with the mail server. onCreate
 * sets four reply listeners on an HttpHandler and starts it; loadMailbox, run on every resume and
 * on refresh, queues the header request and then the new-mail count. The header reply is parsed
 * into the ViewModel's list, which the adapter holds by reference, and the new-mail reply sets the
 * action bar subtitle. Selection lives on each MailHeadersInfo, and a delete sends the selected
 * numbers and then reloads the list.
 */
package com.galtatia.acservice;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Lists the mail headers. A tap opens the message, a long tap selects it; the menu selects,
 * deletes and refreshes, and the new-mail count is shown as the subtitle.
 */
public class MailboxFragment extends Fragment {
    private static final String TAG = "MailboxFragment";

    /**
     * Each request address is this base plus one of the paths below, with the logged-in user's API
     * key appended as the api_key query value.
     */
    private final String mUrlAddress = "https://mailserver.example:4599/";
    private final String mailbox = "Mailbox.php?api_key=";
    private final String deleteMessages = "DeleteMessages.php?api_key=";
    private final String newInbox = "NewInbox.php?api_key=";

    private RecyclerView mMailboxRecyclerView;
    private TextView mEmptyView;
    private MailboxAdapter mAdapter;
    private HttpHandler mHttpHandler;
    private UserPreferences mUserPreferences;
    private String mApiKey;
    private MailHeadersInfoViewModel modelMailbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The user must already be logged in, because getLoggedInUser has to return a user; the
        // key is read once here and reused by every request.
        mUserPreferences = new UserPreferences(getActivity());
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        // Scoped to this fragment, so the header list survives a configuration change and is shown
        // again in onCreateView.
        modelMailbox = new ViewModelProvider(this).get(MailHeadersInfoViewModel.class);

        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread.
        mHttpHandler = new HttpHandler(new Handler());
        mHttpHandler.setMailboxListener(new HttpHandler.MailboxListener() {
            @Override
            public void onMailboxHandler(String response, boolean connection) {
                if (connection) {
                    modelMailbox.createHeadersInfo(response);
                    updateUI();
                } else {
                    showEmpty(R.string.no_connection);
                    // The list is hidden behind the no-connection text, while the old rows stay in
                    // the model.
                    mHttpHandler.clearQueue();
                }
            }
        });
        // "No Mailbox" arrives here; the list is cleared in place because the adapter holds it.
        mHttpHandler.setEmptyHandlerListener(new HttpHandler.EmptyHandlerListener() {
            @Override
            public void onEmptyHandler(boolean connection) {
                // Both may still be null if no header reply has arrived yet; in that case only the
                // message is shown.
                if (modelMailbox.getMailHeadersInfos() != null && mAdapter != null) {
                    modelMailbox.getMailHeadersInfos().clear();
                    mAdapter.notifyDataSetChanged();
                }
                showEmpty(connection ? R.string.no_mailbox : R.string.no_connection);
            }
        });
        mHttpHandler.setNewMailHandlerListener(new HttpHandler.NewMailHandlerListener() {
            @Override
            public void onNewMailHandler(int count, boolean connection) {
                // A negative count or a failed request leaves the subtitle as it was. Otherwise
                // the plural form is chosen by count, and count is also its argument; for example,
                // 3 picks the plural text and fills it with 3.
                if (connection && count >= 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
                            getResources().getQuantityString(R.plurals.subtitle_plural, count, count));
                }
            }
        });
        mHttpHandler.setDeleteMessagesListener(new HttpHandler.DeleteMessagesListener() {
            @Override
            public void onDeleteMessagesHandler(String response, boolean connection) {
                if (connection) {
                    // Only this exact server text is replaced by the local string; any other
                    // reply, such as an error, is shown as sent.
                    if (response.equals("Message has been deleted")) {
                        Toast.makeText(getActivity(), R.string.delete_message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                    }
                    // The list is reloaded after any reply that arrives, so it shows what the
                    // server now holds.
                    loadMailbox();
                } else {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // All four listeners are set before start, and onDestroy quits the handler, so one handler
        // serves the fragment across view recreation.
        mHttpHandler.start();
        mHttpHandler.getLooper();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mailbox, container, false);

        mEmptyView = view.findViewById(R.id.empty_mailbox);
        mMailboxRecyclerView = view.findViewById(R.id.mailbox_recycler_view);
        mMailboxRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The divider takes its orientation from a throwaway LinearLayoutManager, which is
        // vertical by default and so matches the list.
        mMailboxRecyclerView.addItemDecoration(new DividerItemDecoration(mMailboxRecyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation()));

        // After recreation the model still holds the list; it is shown until the reload arrives.
        if (modelMailbox.getMailHeadersInfos() != null) {
            updateUI();
        }
        return view;
    }

    /**
     * Reloads on every return, so messages read or deleted in the reader show their new state.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadMailbox();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHttpHandler.quit();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_mailbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Select all and select none share one loop that writes true or false into every header.
        // Before the first load there is no adapter and nothing changes, but the menu item is
        // still consumed.
        if (itemId == R.id.select_all || itemId == R.id.select_none) {
            if (mAdapter != null) {
                for (MailHeadersInfo mail : modelMailbox.getMailHeadersInfos()) {
                    mail.setSelected(itemId == R.id.select_all);
                }
                mAdapter.notifyDataSetChanged();
            }
            return true;
        } else if (itemId == R.id.del_mailbox) {
            deleteSelected();
            return true;
        } else if (itemId == R.id.refresh_list) {
            loadMailbox();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadMailbox() {
        // The header request goes first and the new-mail count second. The count carries the
        // default locale's language name, for example language=English for an English locale.
        mHttpHandler.queueHttp(mUrlAddress, mailbox + mApiKey, 2);
        mHttpHandler.queueHttp(mUrlAddress, newInbox + mApiKey
                + "&language=" + Locale.getDefault().getDisplayLanguage(), 1);
    }

    // Sends the numbers of the selected messages as one comma-separated id.
    private void deleteSelected() {
        StringBuilder ids = new StringBuilder();
        // A null list, before the first load, counts as nothing selected.
        if (modelMailbox.getMailHeadersInfos() != null) {
            for (MailHeadersInfo mail : modelMailbox.getMailHeadersInfos()) {
                if (mail.isSelected()) {
                    // A comma goes before every number but the first. For example, selected
                    // numbers 4 and 9 give "4,9", and the request ends in &id=4,9.
                    if (ids.length() > 0) {
                        ids.append(",");
                    }
                    ids.append(mail.getNumber());
                }
            }
        }
        // When nothing is selected, no request is sent and only a toast is shown.
        if (ids.length() == 0) {
            Toast.makeText(getActivity(), R.string.no_message_selected, Toast.LENGTH_SHORT).show();
        } else {
            Log.i(TAG, "Delete " + ids);
            mHttpHandler.queueHttp(mUrlAddress, deleteMessages + mApiKey + "&id=" + ids, 7);
        }
    }

    private void showEmpty(int message) {
        mMailboxRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setText(message);
    }

    private void updateUI() {
        mMailboxRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        // The model reuses its list, so after the first call notifying is enough.
        if (mAdapter == null) {
            // updateUI needs a non-null list at this point, so it is called only after a header
            // reply or when the model already holds a list.
            mAdapter = new MailboxAdapter(modelMailbox.getMailHeadersInfos());
            mMailboxRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each row keeps in mMail the header it last showed. The click listeners, set once per holder,
     * therefore act on the current row after recycling.
     */
    private class MailboxHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLinearLayout;
        private TextView mFrom;
        private TextView mDate;
        private TextView mSubject;
        private MailHeadersInfo mMail;

        public MailboxHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_mailbox, parent, false));

            mLinearLayout = itemView.findViewById(R.id.linearHolder);
            mFrom = itemView.findViewById(R.id.fromText);
            mDate = itemView.findViewById(R.id.dateText);
            mSubject = itemView.findViewById(R.id.subjectText);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(MessageReaderActivity.newIntent(getActivity(), mMail.getNumber()));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Flips the header's own selected flag and rebinds just this row, so the blue
                    // background follows. Returning true consumes the press, so no click opens the
                    // message.
                    mMail.setSelected(!mMail.isSelected());
                    mAdapter.notifyItemChanged(getAdapterPosition());
                    return true;
                }
            });
        }

        public void bind(MailHeadersInfo mail) {
            mMail = mail;
            // The server sends the text "null" when there is no sender; the reply address is shown then.
            mFrom.setText(mail.getFromAddress().equals("null") ? mail.getReplyAddress() : mail.getFromAddress());
            mDate.setText(mail.getDate());
            mSubject.setText(mail.getSubject());

            // Only a seen flag of 'U' gets the unseen style; any other character is styled as
            // seen.
            int style = mail.getSeen() == 'U' ? R.style.mailUnseen : R.style.mailSeen;
            mFrom.setTextAppearance(style);
            mDate.setTextAppearance(style);
            mSubject.setTextAppearance(style);

            // Selection is drawn as the row background, and the background is transparent
            // otherwise, so a recycled row drops an earlier highlight.
            mLinearLayout.setBackgroundColor(mail.isSelected() ? getResources().getColor(R.color.blue_502) : Color.TRANSPARENT);
        }
    }

    private class MailboxAdapter extends RecyclerView.Adapter<MailboxHolder> {
        /**
         * This is the same list object the model fills, so getItemCount follows the model's
         * current size.
         */
        private List<MailHeadersInfo> mMails;

        public MailboxAdapter(List<MailHeadersInfo> mails) {
            mMails = mails;
        }

        @NonNull
        @Override
        public MailboxHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MailboxHolder(LayoutInflater.from(getActivity()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull MailboxHolder holder, int position) {
            holder.bind(mMails.get(position));
        }

        @Override
        public int getItemCount() {
            return mMails.size();
        }
    }
}
