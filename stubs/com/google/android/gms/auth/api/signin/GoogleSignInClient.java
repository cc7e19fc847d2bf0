// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient: the sign-in intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        // Finished at once here, unlike the real sign-out task, which completes asynchronously.
        return new Task<Void>(null);
    }
}
