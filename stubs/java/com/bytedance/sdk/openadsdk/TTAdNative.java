/*
 * Stand-in for the ad network's loader. It has no network: a load answers at once, on the calling
 * thread, with a rewarded video ad for the slot it is given, or, while a test has set failing, with
 * the error that a device without a network gets. Loads are counted.
 */
package com.bytedance.sdk.openadsdk;

import java.util.concurrent.atomic.AtomicInteger;

public class TTAdNative {
    public static volatile boolean failing;
    public static final AtomicInteger loads = new AtomicInteger();

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoCached();
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        loads.incrementAndGet();
        if (failing) {
            listener.onError(-1, "no network");
            return;
        }
        listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
        listener.onRewardVideoCached();
    }
}
