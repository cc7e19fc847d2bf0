package com.zalbezo.gp.listener;

public interface CountryPickListener {
    void notifyLoginDialogShow();
    void onResult(String code, String country);
}
