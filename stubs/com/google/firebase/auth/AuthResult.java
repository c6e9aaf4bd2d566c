/*
 * Stand-in for Firebase Auth's AuthResult (not served here).
 */
package com.google.firebase.auth;

/**
 * The real AuthResult gives getUser(), not getUid().
 */
public interface AuthResult {
    String getUid();
}
