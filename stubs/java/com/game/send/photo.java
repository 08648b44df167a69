/* Stand-in for an unknown outside library (com.game.send.photo): it logs the call. */
package com.game.send;

import android.app.Activity;
import android.util.Log;

public class photo {
    public static void r(Activity activity) {
        Log.i("photo", "r " + activity.getClass().getName());
    }
}
