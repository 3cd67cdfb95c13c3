/*
 * Runs a callback unless the context is an Activity that is already destroyed; any non-Activity
 * context runs it at once.
 */
package com.raltania.tablo.ui.util;

import android.app.Activity;
import android.content.Context;

public class GlideUtil {

    public static void execute(Context context, Runnable runnable) {
        if (context instanceof Activity) {
            if (!((Activity) context).isDestroyed()) {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }
}
