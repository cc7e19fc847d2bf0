// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the LoginManager stand-in answers at once, so no activity result is waited for.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
