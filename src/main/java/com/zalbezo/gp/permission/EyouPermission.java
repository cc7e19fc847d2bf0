/*
 * Lazily created shared object that checks the two external storage permissions through
 * AndPermission. If both are held, it reports success at once; otherwise it builds a
 * PermissionDialog with the listener and the permission list. With a null listener, neither branch
 * does anything.
 */
package com.zalbezo.gp.permission;

import android.app.Activity;

import com.zalbezo.gp.listener.OnPermissionListener;
import com.yanzhenjie.permission.AndPermission;

public class EyouPermission {

    /**
     * Shared instance, created on the first init call.
     */
    private static EyouPermission instance = null;
    private PermissionDialog startSelectionDialog;

    /**
     * The constructor is public, so instances can also be created without init.
     */
    public EyouPermission() {
    }

    /**
     *
     * 获取EyouPermission类的单一实例
     *
     * @return EyouPermission
     */
    public static EyouPermission init() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (EyouPermission.instance == null) {
            synchronized (EyouPermission.class) {
                if (EyouPermission.instance == null) {
                    EyouPermission.instance = new EyouPermission();
                }
            }
        }
        return EyouPermission.instance;
    }

    public void showPermissionDialog(Activity activity, OnPermissionListener onPermissionListener) {
        // Both storage permissions are checked together, so the dialog path is taken unless all of
        // them are already granted.
        String[] mPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (!AndPermission.hasPermissions( activity, mPermissions )) {
            // The dialog is built only when there is a listener to report to. Without one, missing
            // permissions are left unrequested.
            if (onPermissionListener != null) {
                // 显示权限授权dialog
                startSelectionDialog = new PermissionDialog( activity, onPermissionListener, mPermissions );
            }
        } else {
            // When both permissions are already held, success is reported straight away without
            // building a dialog.
            if (onPermissionListener != null) {
                onPermissionListener.onSuccess(); // 执行权限回调
            }
        }
    }

}
