package com.zalneza.ninjabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // messages is static, so without clearing it, messages from earlier tests would break the
        // exact list comparisons at 182 and 213.
        UnityPlayer.messages.clear();
        // setup() runs create, start and resume, which is why the expected list at 150 begins with
        // "start", "resume".
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    private List<String> calls() {
        return activity.mUnityPlayer.calls;
    }

    private TTRewardVideoAd loadedAd() throws Exception {
        Field field = UnityPlayerActivity.class.getDeclaredField("mttRewardVideoAd");
        field.setAccessible(true);
        // Polls for at most 100 × 20 ms ≈ 2 s and returns null if no ad has arrived by then.
        for (int i = 0; i < 100 && field.get(activity) == null; i++) {
            Thread.sleep(20);
        }
        return (TTRewardVideoAd) field.get(activity);
    }

    @Test
    public void applicationStartMakesTheAdManagerOnce() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(TTAdManagerHolder.get());
        TTAdManager manager = TTAdManagerHolder.get();
        // A second init must give back the very manager made at application start; assertSame
        // compares identity, not equality.
        TTAdManagerHolder.init(RuntimeEnvironment.getApplication());
        assertSame(manager, TTAdManagerHolder.get());
    }

    @Test
    public void lifecycleReachesThePlayer() {
        assertSame(activity.mUnityPlayer, activity.getWindow().getDecorView().findFocus());
        assertSame(activity, UnityPlayer.currentActivity);
        // Three memory callbacks are expected to yield only two "lowMemory" entries at 150, so one
        // of them is not forwarded to the player.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        UnityPlayer player = activity.mUnityPlayer;
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swaps width and height to imitate a rotation to landscape.
        rotated.screenWidthDp = rotated.screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        // Robolectric recreates the activity for a change it does not handle itself; the same
        // activity and player prove the change was handled in place.
        assertSame(activity, controller.get());
        assertSame(player, activity.mUnityPlayer);
        activity.onWindowFocusChanged(true);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "resume", "lowMemory", "lowMemory", "configurationChanged",
                "windowFocusChanged true", "pause", "stop", "destroy"), calls());
    }

    @Test
    public void newIntentIsKept() {
        android.content.Intent intent = new android.content.Intent("next");
        // getIntent only returns the new intent if the activity stores it; Activity's default
        // keeps the launching intent.
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
    }

    @Test
    public void inputReachesThePlayer() {
        // Drops the setUp lifecycle entries so that the count of 5 covers only the events sent
        // below.
        calls().clear();
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0);
        assertTrue(activity.dispatchTouchEvent(touch));
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 2, 0)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE key event carrying the characters, the fifth
        // kind of input checked.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertEquals(5, calls().size());
        for (String call : calls()) {
            assertTrue(call, call.startsWith("injectEvent"));
        }
    }

    @Test
    public void verifiedRewardSendsZero() throws Exception {
        TTRewardVideoAd first = loadedAd();
        activity.showIncentivizeAds();
        // Runs messages posted to the main thread, where the reward result is delivered after the
        // ad plays through.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("AdManager.GetAdComplete(0)"), UnityPlayer.messages);
        TTRewardVideoAd next = loadedAd();
        assertNotNull(next);
        // Each load makes a new ad object, so identity shows a fresh load happened after the ad
        // was shown.
        assertTrue(first != next);
    }

    @Test
    public void failedLoadsStopOnceTheActivityIsDestroyed() throws Exception {
        TTAdNative.failing = true;
        try {
            ActivityController<UnityPlayerActivity> offline = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            // Lets the failing loads started by setup run before the activity is destroyed.
            Thread.sleep(200);
            offline.pause().stop().destroy();
            Thread.sleep(1500);
            // The first wait lets any already scheduled retry finish; the counter is static, so
            // only the change after destroy is compared.
            int loads = TTAdNative.loads.get();
            Thread.sleep(1500);
            assertEquals(loads, TTAdNative.loads.get());
        } finally {
            // The flag is static and would make loads fail in later tests if left set.
            TTAdNative.failing = false;
        }
    }

    @Test
    public void skipSendsOneAndErrorSendsMinusOneAndEachLoadsTheNextAd() throws Exception {
        TTRewardVideoAd ad = loadedAd();
        ad.getRewardAdInteractionListener().onSkippedVideo();
        TTRewardVideoAd next = loadedAd();
        assertTrue(next != ad);
        next.getRewardAdInteractionListener().onVideoError();
        assertTrue(loadedAd() != next);
        // An unverified reward adds no message, so the list holds only the skip and error results.
        next.getRewardAdInteractionListener().onRewardVerify(false, 3, "coins");
        assertEquals(Arrays.asList("AdManager.GetAdComplete(1)", "AdManager.GetAdComplete(-1)"), UnityPlayer.messages);
    }
}
