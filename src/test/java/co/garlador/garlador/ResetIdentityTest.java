/*
 * Checks that resetIdentity before start drops the device id and referral link left by an earlier
 * run. Start then registers a new device with the API and gets a user id different from the old
 * one.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetIdentityTest {
    @Test
    public void resetIdentityGivesANewUserAtTheNextStart() throws Exception {
        // A device the API knows from an earlier run.
        String oldUserId = Sdk.API.post("old-device", "/sync", new JsonObject()).get("userId").getAsString();
        Context app = RuntimeEnvironment.getApplication();
        // Writes the old device id and its user id into the "garlador" preferences, as an earlier
        // run would leave them.
        app.getSharedPreferences("garlador", Context.MODE_PRIVATE).edit().putString("garlador-device-id", "old-device")
                .putString("garlador-referral-link", oldUserId).commit();

        Garlador.resetIdentity();
        Garlador.start(app, Sdk.APP_KEY);
        // A share made before the API answers carries no code of the old user.
        assertNotEquals(oldUserId, new ReferralCode(null, "s").getUserId());
        String userId = Sdk.userId();
        assertNotEquals("old-device", Sdk.deviceId());
        assertNotEquals(oldUserId, userId);
        // The new user id is the one the API gave the new device id.
        assertEquals(Sdk.API.userId(Sdk.deviceId()), userId);
    }
}
