/*
 * Signs the user in to Firebase Auth anonymously and reports the outcome to a listener.
 * getInstance hands out a single lazily created instance. Each signIn call starts its own sign-in,
 * logs the uid or the exception, and calls the listener once when the task completes.
 */
package com.common.android.auth;

import com.common.android.utils.TLog;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Anonymous sign-in through Firebase Auth.
 */
public class SignInManager {
    private static SignInManager instance;

    public interface SignInListener {
        void onSignInSuccess();

        void onSignInFailed();
    }

    public static synchronized SignInManager getInstance() {
        if (instance == null) {
            instance = new SignInManager();
        }
        return instance;
    }

    public void signIn(final SignInListener listener) {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                TLog.d("SignInManager", "anonymous sign-in succeeded: " + task.getResult().getUid());
                // The listener is called without a null check, so signIn needs a non-null
                // listener.
                listener.onSignInSuccess();
            } else {
                TLog.e("SignInManager", "anonymous sign-in failed: " + task.getException());
                listener.onSignInFailed();
            }
        });
    }
}
