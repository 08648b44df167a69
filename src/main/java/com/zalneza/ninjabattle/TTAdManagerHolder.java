package com.zalneza.ninjabattle;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Makes the ad manager once, when the application starts, and hands it to the activities.
 */
public class TTAdManagerHolder {
    private static TTAdManager adManager;

    public static synchronized void init(Context context) {
        if (adManager == null) {
            adManager = TTAdSdk.init(context.getApplicationContext(), BuildConfig.APPLICATION_ID);
        }
    }

    public static TTAdManager get() {
        return adManager;
    }
}
