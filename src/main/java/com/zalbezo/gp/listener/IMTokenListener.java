package com.zalbezo.gp.listener;

public interface IMTokenListener {
    void onPositive();

    void onNegative();
}
