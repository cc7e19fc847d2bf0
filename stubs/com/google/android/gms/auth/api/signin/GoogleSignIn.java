// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: whatever the sign-in
// activity hands back (onActivityResult of request 9001), the result is a fixed signed-in Google user, kept as the
// last signed-in account until GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        lastSignedInAccount = new GoogleSignInAccount("109876543210987654321", "player@gmail.com");
        return new Task<GoogleSignInAccount>(lastSignedInAccount);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }
}
