package co.garlador.garlador;

import android.net.Uri;

/**
 * The session's store, which Garlador tells of each deep link it takes; nothing reads it back.
 */
class SessionStore {
    void onDeepLink(Uri uri, boolean handled) {
    }
}
