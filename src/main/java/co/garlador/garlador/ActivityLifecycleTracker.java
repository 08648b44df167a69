/*
 * Watches activity resumes and hands the data link of a resumed activity's intent to
 * Garlador.handleDeepLink, once per intent object, when FileUtils.isGarladorUri accepts it.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands a resumed activity's Garlador link to Garlador.handleDeepLink once per intent; the link
 * reaches the session store through handleDeepLink.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let a handled intent be collected with its activity, and resuming the same intent
     * again is skipped.
     */
    private final Set<Intent> handledIntents = Collections.newSetFromMap(new WeakHashMap<Intent, Boolean>());

    /**
     * The store is not kept.
     */
    ActivityLifecycleTracker(SessionStore sessionStore) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intent intent = activity.getIntent();
        // Skips a resume that has no intent or no data, has already been handled, or carries a
        // link on another scheme or host.
        if (intent == null || handledIntents.contains(intent) || intent.getData() == null
                || !FileUtils.isGarladorUri(intent.getData())) {
            return;
        }
        // Marked before the hand-off, so a resume triggered during handling does not pass the same
        // link twice.
        handledIntents.add(intent);
        Garlador.handleDeepLink(intent.getData());
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
