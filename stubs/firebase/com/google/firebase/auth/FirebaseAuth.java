// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/** Signs in with a phone credential when its code is the one sent for its verification id. */
public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /**
     * Returns an already finished task, unlike Firebase, which finishes it later.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sentCode = PhoneAuthProvider.sSentCodes.get(credential.mVerificationId);
        if (sentCode != null && sentCode.equals(credential.mSmsCode)) {
            return Tasks.forResult(new AuthResult() { });
        }
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }
}
