/*
 * Counts started activities and fires the callback when the count goes from zero to one, that is,
 * when an activity starts while none were started. The constructor registers the hub with the
 * Application, so the context's application context must be an Application.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Runs its callback when the app comes to the foreground and when onLifecycleEvent() is called.
 */
class LifecycleHub implements Application.ActivityLifecycleCallbacks {
    interface Callback {
        void onLifecycleEvent();
    }

    private final Callback callback;
    private int startedActivities = 0;

    LifecycleHub(Context context, Callback callback) {
        this.callback = callback;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    void onLifecycleEvent() {
        callback.onLifecycleEvent();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: the old count is compared, so only the first start fires.
        if (startedActivities++ == 0) {
            onLifecycleEvent();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at 0 so a stop with no counted start cannot push the count negative and hold
        // back the next foreground event.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
