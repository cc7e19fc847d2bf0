/*
 * Resolves resource ids by type and name in the caller's package; the result is 0 when nothing
 * matches.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

/**
 * 按名称查找资源 id
 */
public class MResource {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
