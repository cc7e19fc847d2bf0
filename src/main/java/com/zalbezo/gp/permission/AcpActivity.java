/*
 * Activity that exists only to host a permission request. It forwards its creation, new intents,
 * permission results and activity results to the request it gets from
 * PermissionManager.with(this), so that request object drives the whole flow.
 */
package com.zalbezo.gp.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Acp Entry.
 *
 */
public class AcpActivity extends Activity {

    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window pass touches through, so this activity takes no touch input while the
        // request runs.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        // Starts the request only on a fresh creation. When the activity is recreated with saved
        // state, it does not start the request again.
        if (savedInstanceState == null) {
            PermissionManager.with(this).getRequest().start( this);
        }
    }

    /**
     * When an intent reaches this existing activity, the request is started again.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PermissionManager.with(this).getRequest().start( this);
    }

    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the request, which decides the outcome.
        PermissionManager.with(this).getRequest().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        PermissionManager.with(this).getRequest().onActivityResult(requestCode, resultCode, data);
    }
}
