/*
 * Collects a six-digit one-time code in six single-character boxes and posts it, with a
 * verification id for the phone option, to the parent fragment manager as a fragment result. The
 * arguments from newInstance, or the saved state after recreation, give the phone number or other
 * target, the verification id, the channel option and the name of the calling screen. Text
 * watchers on the boxes spread pasted text across the following boxes and move focus; a shared
 * seqChar flag tells each watcher whether it is handling such a spill. A 90-second countdown keeps
 * the resend link disabled, and resending either starts Firebase phone verification, whose
 * onCodeSent replaces the stored verification id, or sends a random six-digit token with an HTTP
 * GET on a background task. Pressing OK runs checkDevice, which joins the boxes into mCode, and
 * then sendResult; onSaveInstanceState keeps the remaining countdown so a recreated dialog resumes
 * from it.
 */
package com.galtatia.acservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class OTPFragment extends DialogFragment {

    private static final String TAG = "OTPFragment";
    /**
     * Argument keys written by newInstance and read on first creation; they differ from the
     * saved-state keys further down, so each bundle has to be read with its own set of keys.
     */
    private static final String EXTRA_DEVICE = "mobileNumberOrEmail";
    private static final String EXTRA_VERIFICATION = "verificationId";
    private static final String EXTRA_OPTION = "option_device";
    private static final String EXTRA_FRAGMENT = "fragmentId";
    /**
     * Keys of the result bundle; ARG_VERIFICATION is put only on the "mobile" path, while ARG_CODE
     * is put on both paths.
     */
    public static final String ARG_VERIFICATION = "verification_id";
    public static final String ARG_CODE = "code";
    private EditText mEtC1;
    private EditText mEtC2;
    private EditText mEtC3;
    private EditText mEtC4;
    private EditText mEtC5;
    private EditText mEtC6;
    /**
     * Set to true by a box's watcher right after it has moved extra characters into the next box
     * and trimmed itself; the same call then takes the spill branch and sets it back to false, so
     * the flag does not stay set between keystrokes.
     */
    private boolean seqChar = false;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private TextView mResendOtp, mCountTimer;
    private CountDownTimer mCountDownTimer;
    private static final String COUNT = "countTimer";
    /**
     * Remaining countdown in milliseconds, updated on every tick so that onSaveInstanceState
     * stores the time actually left rather than the starting value.
     */
    private long mCount;
    private String mOptionId;
    private String mVerificationId;
    private FirebaseAuth mAuth;
    private String mCode;
    private String mOption;
    private String mFragment;
    /**
     * One shared instance serves every send request; its isRequestUrl field is read right after
     * each request to decide whether any response is shown.
     */
    HttpParse httpParse = new HttpParse();
    private static final String OPTIONID = "optionId";
    private static final String VERIFICATION = "verification";
    private static final String OPTION = "option";
    private static final String FRAGMENT = "fragment";

    /**
     * Base address handed to HttpParse along with the relative request path built in
     * SendOtpFunction.
     */
    private final String mUrlAddress = "https://otp-server.example:4599/";
    private String mSendOtp;
    /**
     * Path and first query parameter of the send request; the verification id is appended directly
     * after it, then "&token=" and the generated digits.
     */
    private final String send_otp = "SendOtp.php?api_key=";

    /**
     * The only place the arguments are supplied; onCreateDialog reads them with getArguments() on
     * first creation, so building the fragment any other way leaves them null. An optionDevice of
     * "mobile" selects phone verification, and sendResult posts only when fragmentId is
     * "verification", "profile" or "lostPassword".
     */
    public static OTPFragment newInstance(String mobileNumberOrEmail, String verificationId,
            String optionDevice, String fragmentId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE, mobileNumberOrEmail);
        args.putString(EXTRA_VERIFICATION, verificationId);
        args.putString(EXTRA_OPTION, optionDevice);
        args.putString(EXTRA_FRAGMENT, fragmentId);
        OTPFragment fragment = new OTPFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the AlertDialog built below attaches the view
        // through setView.
        View myView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_otp, null);

        // Needed only by otpSend, whose PhoneAuthOptions builder is bound to this FirebaseAuth
        // instance.
        mAuth = FirebaseAuth.getInstance();

        if (savedInstanceState != null) {
            // Falls back to 90000 ms (90 s, shown as 00:01:30) if the saved bundle lacks the key.
            mCount = savedInstanceState.getLong(COUNT, 90000);
            mOptionId = savedInstanceState.getString(OPTIONID);
            mVerificationId = savedInstanceState.getString(VERIFICATION);
            mOption = savedInstanceState.getString(OPTION);
            mFragment = savedInstanceState.getString(FRAGMENT);
        } else {
            mCount = 90000;
            // On first creation the values come from the arguments and the countdown restarts at
            // the full 90 s.
            mOptionId = getArguments().getString(EXTRA_DEVICE);
            mVerificationId = getArguments().getString(EXTRA_VERIFICATION);
            mOption = getArguments().getString(EXTRA_OPTION);
            mFragment = getArguments().getString(EXTRA_FRAGMENT);
        }

        // Each box keeps one digit; extra (pasted) digits spill into the next box
        mEtC1 = myView.findViewById(R.id.etC1);
        mEtC1.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                int n = 0;
                // Setting the next box first makes that box's watcher run synchronously and keep
                // cascading the rest onward; only then is this box cut to its first character,
                // which runs this same watcher again with a single character and moves focus one
                // box ahead.
                if (mEtC1.getText().toString().length() > 1) {
                    n = mEtC1.getText().toString().substring(1).length();
                    mEtC2.setText(mEtC1.getText().toString().substring(1));
                    mEtC1.setText(String.valueOf(mEtC1.getText().toString().charAt(0)));
                    seqChar = true;
                }
                // An empty box, for example after a deletion, moves no focus at all.
                if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                    if (!seqChar) {
                        mEtC2.requestFocus();
                    } else {
                        // n becomes the number of the box after the last spilled digit: pasting
                        // "12" here spills one character, so n = 1 + 2 = 3 and focus goes to box
                        // 3. A full "123456" spills five, giving 7, past the last box.
                        n = n + 2;
                        if (n == 3) {
                            mEtC3.requestFocus();
                        } else if (n == 4) {
                            mEtC4.requestFocus();
                        } else if (n == 5) {
                            mEtC5.requestFocus();
                        } else if (n == 6) {
                            mEtC6.requestFocus();
                        } else {
                            // No box follows, so focus is cleared instead: turning a view
                            // non-focusable drops its focus, and because setFocusable(false) also
                            // disables focus in touch mode, both flags are turned back on
                            // afterwards so the boxes can be tapped again.
                            mEtC1.setFocusable(false);
                            mEtC2.setFocusable(false);
                            mEtC3.setFocusable(false);
                            mEtC4.setFocusable(false);
                            mEtC5.setFocusable(false);
                            mEtC6.setFocusable(false);
                            mEtC1.setFocusable(true);
                            mEtC2.setFocusable(true);
                            mEtC3.setFocusable(true);
                            mEtC4.setFocusable(true);
                            mEtC5.setFocusable(true);
                            mEtC6.setFocusable(true);
                            mEtC1.setFocusableInTouchMode(true);
                            mEtC2.setFocusableInTouchMode(true);
                            mEtC3.setFocusableInTouchMode(true);
                            mEtC4.setFocusableInTouchMode(true);
                            mEtC5.setFocusableInTouchMode(true);
                            mEtC6.setFocusableInTouchMode(true);
                        }
                        seqChar = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtC2 = myView.findViewById(R.id.etC2);
        mEtC2.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                int n = 0;
                if (mEtC2.getText().toString().length() > 1) {
                    n = mEtC2.getText().toString().substring(1).length();
                    mEtC3.setText(mEtC2.getText().toString().substring(1));
                    mEtC2.setText(String.valueOf(mEtC2.getText().toString().charAt(0)));
                    seqChar = true;
                }
                if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                    if (!seqChar) {
                        mEtC3.requestFocus();
                    } else {
                        // Same offset rule shifted by one box: "45" typed into box 2 spills one
                        // digit to box 3, so n = 1 + 3 = 4 and box 4 gets focus.
                        n = n + 3;
                        if (n == 4) {
                            mEtC4.requestFocus();
                        } else if (n == 5) {
                            mEtC5.requestFocus();
                        } else if (n == 6) {
                            mEtC6.requestFocus();
                        } else {
                            // The boxes before this one have their focusability toggled only when
                            // they already hold a digit; the boxes from here to the end are always
                            // toggled.
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(false);
                            }
                            mEtC2.setFocusable(false);
                            mEtC3.setFocusable(false);
                            mEtC4.setFocusable(false);
                            mEtC5.setFocusable(false);
                            mEtC6.setFocusable(false);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(true);
                            }
                            mEtC2.setFocusable(true);
                            mEtC3.setFocusable(true);
                            mEtC4.setFocusable(true);
                            mEtC5.setFocusable(true);
                            mEtC6.setFocusable(true);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusableInTouchMode(true);
                            }
                            mEtC2.setFocusableInTouchMode(true);
                            mEtC3.setFocusableInTouchMode(true);
                            mEtC4.setFocusableInTouchMode(true);
                            mEtC5.setFocusableInTouchMode(true);
                            mEtC6.setFocusableInTouchMode(true);
                        }
                        seqChar = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtC3 = myView.findViewById(R.id.etC3);
        mEtC3.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                int n = 0;
                if (mEtC3.getText().toString().length() > 1) {
                    n = mEtC3.getText().toString().substring(1).length();
                    mEtC4.setText(mEtC3.getText().toString().substring(1));
                    mEtC3.setText(String.valueOf(mEtC3.getText().toString().charAt(0)));
                    seqChar = true;
                }
                if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                    if (!seqChar) {
                        mEtC4.requestFocus();
                    } else {
                        // For example, "123" entered here fills boxes 3 to 5, giving n = 2 + 4 =
                        // 6, so box 6 gets focus; a longer paste reaches 7 and falls through to
                        // the focus-clearing branch.
                        n = n + 4;
                        if (n == 5) {
                            mEtC5.requestFocus();
                        } else if (n == 6) {
                            mEtC6.requestFocus();
                        } else {
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(false);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusable(false);
                            }
                            mEtC3.setFocusable(false);
                            mEtC4.setFocusable(false);
                            mEtC5.setFocusable(false);
                            mEtC6.setFocusable(false);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(true);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusable(true);
                            }
                            mEtC3.setFocusable(true);
                            mEtC4.setFocusable(true);
                            mEtC5.setFocusable(true);
                            mEtC6.setFocusable(true);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusableInTouchMode(true);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusableInTouchMode(true);
                            }
                            mEtC3.setFocusableInTouchMode(true);
                            mEtC4.setFocusableInTouchMode(true);
                            mEtC5.setFocusableInTouchMode(true);
                            mEtC6.setFocusableInTouchMode(true);
                        }
                        seqChar = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtC4 = myView.findViewById(R.id.etC4);
        mEtC4.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                int n = 0;
                if (mEtC4.getText().toString().length() > 1) {
                    n = mEtC4.getText().toString().substring(1).length();
                    mEtC5.setText(mEtC4.getText().toString().substring(1));
                    mEtC4.setText(String.valueOf(mEtC4.getText().toString().charAt(0)));
                    seqChar = true;
                }
                if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                    if (!seqChar) {
                        mEtC5.requestFocus();
                    } else {
                        // "78" entered here gives n = 1 + 5 = 6 and focuses box 6, while "789"
                        // gives 7 and clears focus because box 6 is then filled.
                        n = n + 5;
                        if (n == 6) {
                            mEtC6.requestFocus();
                        } else {
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(false);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusable(false);
                            }
                            if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                                mEtC3.setFocusable(false);
                            }
                            mEtC4.setFocusable(false);
                            mEtC5.setFocusable(false);
                            mEtC6.setFocusable(false);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusable(true);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusable(true);
                            }
                            if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                                mEtC3.setFocusable(true);
                            }
                            mEtC4.setFocusable(true);
                            mEtC5.setFocusable(true);
                            mEtC6.setFocusable(true);
                            if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                                mEtC1.setFocusableInTouchMode(true);
                            }
                            if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                                mEtC2.setFocusableInTouchMode(true);
                            }
                            if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                                mEtC3.setFocusableInTouchMode(true);
                            }
                            mEtC4.setFocusableInTouchMode(true);
                            mEtC5.setFocusableInTouchMode(true);
                            mEtC6.setFocusableInTouchMode(true);
                        }
                        seqChar = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtC5 = myView.findViewById(R.id.etC5);
        mEtC5.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // No counter is needed here because any spill from box 5 lands in the last box,
                // after which nothing follows and focus is always cleared.
                if (mEtC5.getText().toString().length() > 1) {
                    mEtC6.setText(mEtC5.getText().toString().substring(1));
                    mEtC5.setText(String.valueOf(mEtC5.getText().toString().charAt(0)));
                    seqChar = true;
                }
                if (!TextUtils.isEmpty(mEtC5.getText().toString())) {
                    if (!seqChar) {
                        mEtC6.requestFocus();
                    } else {
                        if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                            mEtC1.setFocusable(false);
                        }
                        if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                            mEtC2.setFocusable(false);
                        }
                        if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                            mEtC3.setFocusable(false);
                        }
                        if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                            mEtC4.setFocusable(false);
                        }
                        mEtC5.setFocusable(false);
                        mEtC6.setFocusable(false);
                        if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                            mEtC1.setFocusable(true);
                        }
                        if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                            mEtC2.setFocusable(true);
                        }
                        if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                            mEtC3.setFocusable(true);
                        }
                        if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                            mEtC4.setFocusable(true);
                        }
                        mEtC5.setFocusable(true);
                        mEtC6.setFocusable(true);
                        if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                            mEtC1.setFocusableInTouchMode(true);
                        }
                        if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                            mEtC2.setFocusableInTouchMode(true);
                        }
                        if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                            mEtC3.setFocusableInTouchMode(true);
                        }
                        if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                            mEtC4.setFocusableInTouchMode(true);
                        }
                        mEtC5.setFocusableInTouchMode(true);
                        mEtC6.setFocusableInTouchMode(true);
                        seqChar = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtC6 = myView.findViewById(R.id.etC6);
        mEtC6.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // The last box keeps only its first character and drops any further ones, since
                // there is no box left to spill into.
                if (mEtC6.getText().toString().length() > 1) {
                    mEtC6.setText(String.valueOf(mEtC6.getText().toString().charAt(0)));
                    seqChar = true;
                }
                // The flag is set here only by the trim just above, so a single digit typed into
                // the last box leaves focus where it is.
                if (seqChar) {
                    if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                        mEtC1.setFocusable(false);
                    }
                    if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                        mEtC2.setFocusable(false);
                    }
                    if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                        mEtC3.setFocusable(false);
                    }
                    if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                        mEtC4.setFocusable(false);
                    }
                    if (!TextUtils.isEmpty(mEtC5.getText().toString())) {
                        mEtC5.setFocusable(false);
                    }
                    mEtC6.setFocusable(false);
                    if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                        mEtC1.setFocusable(true);
                    }
                    if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                        mEtC2.setFocusable(true);
                    }
                    if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                        mEtC3.setFocusable(true);
                    }
                    if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                        mEtC4.setFocusable(true);
                    }
                    if (!TextUtils.isEmpty(mEtC5.getText().toString())) {
                        mEtC5.setFocusable(true);
                    }
                    mEtC6.setFocusable(true);
                    if (!TextUtils.isEmpty(mEtC1.getText().toString())) {
                        mEtC1.setFocusableInTouchMode(true);
                    }
                    if (!TextUtils.isEmpty(mEtC2.getText().toString())) {
                        mEtC2.setFocusableInTouchMode(true);
                    }
                    if (!TextUtils.isEmpty(mEtC3.getText().toString())) {
                        mEtC3.setFocusableInTouchMode(true);
                    }
                    if (!TextUtils.isEmpty(mEtC4.getText().toString())) {
                        mEtC4.setFocusableInTouchMode(true);
                    }
                    if (!TextUtils.isEmpty(mEtC5.getText().toString())) {
                        mEtC5.setFocusableInTouchMode(true);
                    }
                    mEtC6.setFocusableInTouchMode(true);
                    seqChar = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mResendOtp = myView.findViewById(R.id.resendTextView);
        // The resend link starts disabled and grey and is enabled only by the countdown's
        // onFinish; nothing is sent when the dialog opens, because otpSend runs only from this
        // link.
        mResendOtp.setEnabled(false);
        mResendOtp
                .setTextColor(getResources().getColor(R.color.gray_400));
        mResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResendOtp.setEnabled(false);
                mResendOtp
                        .setTextColor(getResources().getColor(R.color.gray_400));
                // The countdown restarts from the full 90 s, with a new timer replacing the one
                // that has already finished, before the send request starts.
                mCount = 90000L;
                setCountDownTimer();
                otpSend();
            }
        });

        // mCountTimer must be assigned before setCountDownTimer runs, because the timer's first
        // onTick writes to it.
        mCountTimer = myView.findViewById(R.id.countTextView);

        setCountDownTimer();

        return new AlertDialog.Builder(getActivity())
                .setView(myView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // An incomplete code shows a toast instead of posting a result; in
                                // both branches the builder's default button handling closes the
                                // dialog afterwards.
                                if (checkDevice()) {
                                    sendResult(Activity.RESULT_OK, mVerificationId, mCode);
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_otp,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Stops the countdown, then posts a bundle keyed by channel: "resultMobile" with the
     * verification id and code, or "resultEmail" with the code only. The code value is taken from
     * mCode, which checkDevice fills just before this call. mOption must be non-null, and any
     * value other than "mobile" is treated as the email path; an mFragment outside the three names
     * posts nothing.
     */
    private void sendResult(int resultCode, String verificationId, String code) {

        mCountDownTimer.cancel();
        Bundle args;

        if (mOption.equals("mobile")) {
            args = new Bundle();
            args.putString(ARG_VERIFICATION, verificationId);
            args.putString(ARG_CODE, mCode);
            if (mFragment.equals("verification")) {
                getParentFragmentManager().setFragmentResult("resultMobile", args);
            } else if (mFragment.equals("profile")) {
                getParentFragmentManager().setFragmentResult("resultMobile", args);
            } else if (mFragment.equals("lostPassword")) {
                getParentFragmentManager().setFragmentResult("resultMobile", args);
            }
        } else {
            args = new Bundle();
            args.putString(ARG_CODE, mCode);
            if (mFragment.equals("verification")) {
                getParentFragmentManager().setFragmentResult("resultEmail", args);
            } else if (mFragment.equals("profile")) {
                getParentFragmentManager().setFragmentResult("resultEmail", args);
            } else if (mFragment.equals("lostPassword")) {
                getParentFragmentManager().setFragmentResult("resultEmail", args);
            }
        }
    }

    /**
     * Returns false if any box is blank after trimming. Otherwise it concatenates the six boxes in
     * order, so "1","2","3","4","5","6" becomes "123456", and returns true. With a null
     * verification id it still returns true but leaves mCode unchanged.
     */
    private boolean checkDevice() {
        if (mEtC1.getText().toString().trim().isEmpty()
                || mEtC2.getText().toString().trim().isEmpty()
                || mEtC3.getText().toString().trim().isEmpty()
                || mEtC4.getText().toString().trim().isEmpty()
                || mEtC5.getText().toString().trim().isEmpty()
                || mEtC6.getText().toString().trim().isEmpty()) {
            return false;
        } else {
            if (mVerificationId != null) {
                mCode = mEtC1.getText().toString().trim() + mEtC2.getText().toString().trim() +
                        mEtC3.getText().toString().trim() + mEtC4.getText().toString().trim() +
                        mEtC5.getText().toString().trim() + mEtC6.getText().toString().trim();
            }
            return true;
        }
    }

    private void otpSend() {
        // On the "mobile" path mOptionId is used as the phone number; on the other path it is not
        // used, and the request carries the verification id and a fresh token instead.
        if (mOption.equals("mobile")) {
            mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    Log.i(TAG, "Phone credential " + credential.toString());
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCodeSent(String verificationId,
                        PhoneAuthProvider.ForceResendingToken token) {
                    // Replacing the id means a later OK press sends the id that belongs to the
                    // newest code, and onSaveInstanceState will keep it.
                    mVerificationId = verificationId;
                    Toast.makeText(getActivity(), R.string.otp_send,
                            Toast.LENGTH_SHORT).show();
                }
            };

            PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mAuth)
                    .setPhoneNumber(mOptionId)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(getActivity())
                    .setCallbacks(mCallbacks)
                    .build();
            PhoneAuthProvider.verifyPhoneNumber(options);
        } else {
            // Six random digits become the token for the send request, for example "042917", with
            // leading zeros kept because it is a string.
            SendOtpFunction(randomNumeric(6));
        }
    }

    private void setCountDownTimer() {
        // Ticks every 1000 ms from whatever mCount holds, so after a restore the countdown
        // continues from the saved remainder rather than from 90 s.
        mCountDownTimer = new CountDownTimer(mCount, 1000) {
            public void onTick(long millis) {
                mCount = millis;
                NumberFormat f = new DecimalFormat("00");
                // Splits the remaining time into hours, minutes and seconds for HH:MM:SS display:
                // 75000 ms gives 0 h, 1 min and 15 s, shown as "00:01:15".
                long hour = (millis / (3600000)) % 24;
                long min = (millis / (60000)) % 60;
                long sec = (millis / 1000) % 60;
                mCountTimer.setText(f.format(hour) + ":" + f.format(min) + ":" + f.format(sec));
            }

            // Resets the display, turns the resend link active and red, and calls cancel() to stop
            // the timer.
            public void onFinish() {
                mCountTimer.setText("00:00:00");
                mResendOtp.setEnabled(true);
                mResendOtp
                        .setTextColor(getResources().getColor(R.color.red_100));
                cancel();
            }
        }.start();
    }

    private static final String NUMERIC_STRING = "0123456789";

    /**
     * Draws each character independently from SecureRandom over the ten digits. count must be zero
     * or more, and zero yields an empty string.
     */
    private static String randomNumeric(int count) {
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        while (count-- != 0) {
            int character = random.nextInt(NUMERIC_STRING.length());
            stringBuilder.append(NUMERIC_STRING.charAt(character));
        }
        return stringBuilder.toString();
    }

    private void SendOtpFunction(String token) {

        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // which is why the toasts are shown only in onPostExecute.
        class SendOtpClass extends AsyncTask<String, Void, String> {

            private boolean mConnection;

            @Override
            protected String doInBackground(String... params) {

                // The query carries the verification id as api_key and the generated digits as
                // token, for example "SendOtp.php?api_key=<id>&token=042917", and is sent as a GET
                // against mUrlAddress.
                mSendOtp = httpParse
                        .updateRequest(send_otp + mVerificationId + "&token=" +
                                params[0], mUrlAddress, "GET");

                // Captured right after the request so that onPostExecute can decide from it
                // whether to show anything.
                mConnection = httpParse.isRequestUrl;

                return mSendOtp;
            }

            @Override
            protected void onPostExecute(String httpResponseMsg) {

                super.onPostExecute(httpResponseMsg);

                // When the connection flag is false no message appears at all; otherwise the exact
                // success text maps to the localized "sent" toast, and any other reply text is
                // shown as it came back.
                if (mConnection) {
                    if (httpResponseMsg.equals("OTP is successfully send.")) {
                        Toast.makeText(getActivity(), R.string.otp_send,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), httpResponseMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        SendOtpClass sendOtpClass = new SendOtpClass();

        sendOtpClass.execute(token);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the saved-state keys that onCreateDialog reads when savedInstanceState is
        // non-null; mCount here is the remainder from the last tick.
        outState.putString(OPTIONID, mOptionId);
        outState.putString(VERIFICATION, mVerificationId);
        outState.putString(OPTION, mOption);
        outState.putString(FRAGMENT, mFragment);
        outState.putLong(COUNT, mCount);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so its onTick and onFinish no longer write to views that are being torn
        // down; mCountDownTimer is set in every onCreateDialog, so it is non-null here.
        mCountDownTimer.cancel();
    }
}
