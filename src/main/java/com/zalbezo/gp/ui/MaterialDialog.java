package com.zalbezo.gp.ui;

/**
 * Material 风格弹窗（EyouSDK 只声明了此类型的字段，未创建过实例）
 */
public class MaterialDialog {
}
