/*
 * Static helpers that show toasts and start activities from any Context.
 */
package com.cyraren.smart.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Utils {

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Starts a screen; from outside an activity it opens in a new task. */
    public static void startActivity(Context context, Intent intent) {
        // A Context that is not an activity has no task to put the new screen in, so NEW_TASK is
        // added to the caller's Intent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
