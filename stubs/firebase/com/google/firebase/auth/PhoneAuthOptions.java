// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

/** The phone number to verify and the callbacks to tell. */
public class PhoneAuthOptions {
    final String mPhoneNumber;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    private PhoneAuthOptions(Builder builder) {
        mPhoneNumber = builder.mPhoneNumber;
        mCallbacks = builder.mCallbacks;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        // The auth argument is ignored here; the real builder keeps that FirebaseAuth instance.
        return new Builder();
    }

    public static class Builder {
        private String mPhoneNumber;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

        public Builder setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        /** No SMS ever arrives late here, so the timeout is not used. */
        public Builder setTimeout(Long timeout, TimeUnit unit) {
            return this;
        }

        /** Callbacks always go to the main thread, so the activity is not used. */
        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            return new PhoneAuthOptions(this);
        }
    }
}
