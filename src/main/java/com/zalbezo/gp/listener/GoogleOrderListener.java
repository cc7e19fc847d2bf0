/*
 * Order callback: success passes an order string, while failure passes nothing.
 */
package com.zalbezo.gp.listener;

public interface GoogleOrderListener {

    void onSuccess(String order);

    void onFaile();
}
