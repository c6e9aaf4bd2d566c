/*
 * Stand-in for Firebase Auth's anonymous sign-in (not served here; the sign-in service is not
 * rebuilt). Signing in needs a network, as the real service does: with no active network on the
 * device it fails, otherwise it gives the process one anonymous user id.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private String uid;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Context context = ActivityThread.currentApplication();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            source.setException(new IOException("A network error has occurred"));
        } else {
            // The id lasts only for the process; the real anonymous user persists across app
            // restarts.
            if (uid == null) uid = UUID.randomUUID().toString();
            final String id = uid;
            source.setResult(() -> id);
        }
        return source.getTask();
    }
}
