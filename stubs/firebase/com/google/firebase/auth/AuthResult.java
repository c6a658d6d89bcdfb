// Stand-in for Firebase Authentication (no sign-in service on this machine).
package com.google.firebase.auth;

/** The result of a sign-in; the app only checks whether the task succeeded. */
public interface AuthResult {
}
