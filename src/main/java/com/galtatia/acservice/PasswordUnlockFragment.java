/*
 * Builds an AlertDialog from dialog_password_unlock whose label depends on the option passed to
 * newInstance. On OK it posts a fragment result Bundle holding the option under "id" and the typed
 * text; Cancel only closes the dialog and posts nothing.
 */
package com.galtatia.acservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog asking for the account password before a verified mobile number ("mobile") or e-mail
 * ("email") may be changed. No checks happen here; the parent fragment gets the option and the
 * password under "unlockPassword".
 */
public class PasswordUnlockFragment extends DialogFragment {
    private static final String TAG = "PasswordUnlock";
    private static final String ARG_OPTION = "option";
    /**
     * The request key and the bundle key for the password are the same text. A listener must be
     * registered under this key to receive the result.
     */
    private static final String REQUEST_UNLOCK = "unlockPassword";
    private EditText mPasswordUnlock;

    public static PasswordUnlockFragment newInstance(String option) {
        Bundle args = new Bundle();
        args.putString(ARG_OPTION, option);
        PasswordUnlockFragment fragment = new PasswordUnlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only newInstance sets the arguments, so a fragment created another way has none; a null
        // option would also throw at the equals below.
        final String option = getArguments().getString(ARG_OPTION);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password_unlock, null);
        TextView label = v.findViewById(R.id.passwordUnlockLabel);
        // Any option other than "mobile" gets the e-mail label.
        label.setText(option.equals("mobile") ? R.string.unlock_password_mobile : R.string.unlock_password_email);
        mPasswordUnlock = v.findViewById(R.id.passwordUnlockText);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle result = new Bundle();
                                result.putString("id", option);
                                result.putString("unlockPassword", mPasswordUnlock.getText().toString());
                                // The result goes to getParentFragmentManager, so the listener
                                // must be set on the same FragmentManager that showed this dialog.
                                getParentFragmentManager().setFragmentResult(REQUEST_UNLOCK, result);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
