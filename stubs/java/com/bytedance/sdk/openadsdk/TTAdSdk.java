/* Stand-in for the ad network's entry point: it makes the ad manager once. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdManager adManager;

    public static synchronized TTAdManager init(Context context, String appId) {
        if (adManager == null) {
            adManager = new TTAdManager(appId);
        }
        return adManager;
    }
}
