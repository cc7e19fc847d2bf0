/*
 * Success and failure callback pair for a token request, neither carrying any data.
 */
package com.zalbezo.gp.listener;

public interface IMTokenListener {
    void onSuccess();

    void onFailure();
}
