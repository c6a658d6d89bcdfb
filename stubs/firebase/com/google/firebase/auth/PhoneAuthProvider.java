// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends no SMS: each verification gets a fresh id and a 6-digit code, and the code is logged
 * as the SMS that would arrive.
 */
public class PhoneAuthProvider {
    private static final String TAG = "FirebaseAuth";

    /** The code sent for each verification id, checked by FirebaseAuth.signInWithCredential. */
    static final Map<String, String> sSentCodes = new HashMap<>();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        sSentCodes.put(verificationId, code);
        Log.i(TAG, "SMS to " + options.mPhoneNumber + ": " + code);
        // Only onCodeSent is ever called; the real service can also call onVerificationCompleted
        // or onVerificationFailed.
        new Handler(Looper.getMainLooper()).post(
                () -> options.mCallbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
    }
}
