// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase;

/** The error that the phone sign-in stand-in reports. */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
