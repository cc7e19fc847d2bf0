/*
 * Callback that receives a picked code and country name, plus a login dialog show notification.
 */
package com.zalbezo.gp.listener;

public interface CountryPickListener {
    void notifyLoginDialogShow();
    void onCountryPicked(String code, String country);
}
