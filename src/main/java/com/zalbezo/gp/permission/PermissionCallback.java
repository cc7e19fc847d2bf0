package com.zalbezo.gp.permission;

import java.util.List;

/**
 * <p>Callback.</p>
 *
 */
public interface PermissionCallback {

    /**
     * When authorization succeeds.
     */
    void onGranted();

    /**
     * Failure.
     *
     * @param permissions deny permissions.
     */
    void onDenied( List<String> permissions);

}
