package com.zalneza.ninjabattle;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as Android would, with Robolectric playing the host, and prints what the Unity
 * stand-in received. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void play() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // The ad loads on the activity's own thread; until it has, a call only starts another load.
        while (UnityPlayer.messages.isEmpty()) {
            activity.showIncentivizeAds();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("Unity player received:");
        for (String call : activity.mUnityPlayer.calls) {
            System.out.println("  " + call);
        }
        System.out.println("Messages to the game's scripts:");
        for (String message : UnityPlayer.messages) {
            System.out.println("  " + message);
        }
    }
}
