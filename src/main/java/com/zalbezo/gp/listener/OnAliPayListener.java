/*
 * Interface with no methods, so any class can implement it without adding code.
 */
package com.zalbezo.gp.listener;

public interface OnAliPayListener {
}
