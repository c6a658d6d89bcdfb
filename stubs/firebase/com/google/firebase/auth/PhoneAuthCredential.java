// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase.auth;

/** A verification id with the code that the user typed for it. */
public class PhoneAuthCredential {
    final String mVerificationId;
    final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential{verificationId=" + mVerificationId + "}";
    }
}
