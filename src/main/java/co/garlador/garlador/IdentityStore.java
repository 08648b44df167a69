package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's id for the API, kept in the SDK's preferences.
 */
class IdentityStore {
    static final String PREFERENCES = "garlador";
    private static final String DEVICE_ID = "garlador-device-id";
    private final SharedPreferences preferences;

    IdentityStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    synchronized String getDeviceId() {
        String id = preferences.getString(DEVICE_ID, null);
        return id != null ? id : reset();
    }

    /** Makes a new device id, so the API sees a new user, and forgets the old user's id. */
    synchronized String reset() {
        String id = UUID.randomUUID().toString();
        preferences.edit().putString(DEVICE_ID, id).remove("garlador-referral-link").commit();
        return id;
    }
}
