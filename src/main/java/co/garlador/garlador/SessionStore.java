package co.garlador.garlador;

import android.net.Uri;

/**
 * The session's deep link and whether the app is in the foreground.
 */
class SessionStore {
    private volatile Uri deepLink;
    private volatile boolean foreground;

    /** Keeps the link that opened this session; handled tells whether Garlador took it. */
    void onDeepLink(Uri uri, boolean handled) {
        if (handled) {
            deepLink = uri;
        }
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
