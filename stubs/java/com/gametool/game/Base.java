/* Stand-in for an unknown outside library (com.gametool.game.Base): it logs the call. */
package com.gametool.game;

import android.app.Activity;
import android.util.Log;

public class Base {
    public static void postRequest(Activity activity) {
        Log.i("Base", "postRequest " + activity.getClass().getName());
    }
}
