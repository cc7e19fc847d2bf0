// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: whatever the sign-in
// activity hands back (onActivityResult of request 9001), the result is a fixed signed-in Google user.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount("109876543210987654321", "player@gmail.com"));
    }
}
