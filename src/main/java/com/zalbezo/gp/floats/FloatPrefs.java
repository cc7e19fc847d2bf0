/*
 * Saves the floating button's x and y position and its side in a private preferences file named
 * "prefer_floating". Each getter reads the file again, with defaults of 0 and false. Each setter
 * commits synchronously, so the call returns only after the value is written.
 */
package com.zalbezo.gp.floats;

import android.content.Context;
import android.content.SharedPreferences;

public class FloatPrefs {
    private Context context;

    public FloatPrefs(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("prefer_floating", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public float getFloatX() {
        SharedPreferences prefs = getPrefs();
        return prefs.getFloat("float_x", 0);
    }

    public void setFloatX(float x) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat("float_x", x);
        editor.commit();
    }

    public float getFloatY() {
        SharedPreferences prefs = getPrefs();
        return prefs.getFloat("float_y", 0);
    }

    public void setFloatY(float y) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat("float_y", y);
        editor.commit();
    }

    /**
     * 记录左还是右显示
     */
    public boolean isRight() {
        SharedPreferences prefs = getPrefs();
        // The default of false means the left side until something stores true.
        return prefs.getBoolean("is_right", false);
    }

    public void setRight(boolean isRight) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("is_right", isRight);
        editor.commit();
    }
}
