/*
 * Shows a dialog with three password fields. When OK is pressed, it delivers the three entered
 * strings to the parent FragmentManager as a fragment result under the key changePassword, using
 * the ARG_ constants as bundle keys. No check happens here, so comparing the new and retyped
 * passwords is left to whoever listens for that result. Cancel sends nothing.
 */
package com.galtatia.acservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class ChangePasswordFragment extends DialogFragment {
    private static final String TAG = "ChangePassword";
    public static final String ARG_OLD_PASSWORD = "oldPassword";
    public static final String ARG_NEW_PASSWORD = "newPassword";
    public static final String ARG_RETYPE_NEW_PASSWORD = "retypeNewPassword";
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRetypeNewPassword;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because AlertDialog supplies the container when the view is set.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        mOldPassword = v.findViewById(R.id.oldPasswordText);
        mNewPassword = v.findViewById(R.id.newPasswordText);
        mRetypeNewPassword = v.findViewById(R.id.retypePasswordText);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The fields are read at click time, so the result holds whatever
                                // is typed when OK is pressed, empty strings included.
                                sendResult(Activity.RESULT_OK, mOldPassword.getText().toString(), mNewPassword.getText().toString(), mRetypeNewPassword.getText().toString());
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // Passes the entered passwords back to the parent fragment
    private void sendResult(int resultCode, String oldPassword, String newPassword, String retypeNewPassword) {
        Bundle result = new Bundle();
        result.putString(ARG_OLD_PASSWORD, oldPassword);
        result.putString(ARG_NEW_PASSWORD, newPassword);
        result.putString(ARG_RETYPE_NEW_PASSWORD, retypeNewPassword);
        // The key must match the listener registered on the parent FragmentManager, and a later
        // result with the same key replaces one not yet delivered.
        getParentFragmentManager().setFragmentResult("changePassword", result);
    }
}
