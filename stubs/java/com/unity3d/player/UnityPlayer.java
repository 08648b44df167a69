/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine is not
 * rebuilt here: this plain view records the calls the activity makes and logs UnitySendMessage.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Messages sent to the game's scripts, as "object.method(argument)". */
    public static final List<String> messages = new ArrayList<String>();
    /** The calls this player received, in order. */
    public final List<String> calls = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        Log.i("Unity", message);
        synchronized (messages) {
            messages.add(message);
        }
    }

    private void received(String call) {
        Log.i("Unity", call);
        calls.add(call);
    }

    public void start() { received("start"); }
    public void resume() { received("resume"); }
    public void pause() { received("pause"); }
    public void stop() { received("stop"); }
    public void destroy() { received("destroy"); }
    public void lowMemory() { received("lowMemory"); }
    public void configurationChanged(Configuration newConfig) { received("configurationChanged"); }
    public void windowFocusChanged(boolean hasFocus) { received("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        received("injectEvent " + event);
        return true;
    }
}
