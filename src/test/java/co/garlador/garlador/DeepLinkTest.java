/*
 * Checks that a link handed to handleDeepLink before Garlador starts is still clicked once start
 * runs. The listener gets a LinkClickedEvent and the API records the click.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void aLinkHandledBeforeStartIsClickedAtStart() throws Exception {
        // Returns false because Garlador has not started yet, but the link is clicked at start.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://link.sdk.example/ninjabattle/level/7?_m=abcdefgh9")));
        Garlador.start(RuntimeEnvironment.getApplication(), Sdk.APP_KEY, new GarladorConfig().eventListener(Sdk.LISTENER));

        LinkClickedEvent click = Sdk.next(LinkClickedEvent.class);
        assertEquals("/level/7", click.getUrl().toString());
        // The code "abcdefgh9" splits into the user id "abcdefgh", which is its first eight
        // characters, and the share id "9", which is the rest.
        assertEquals("abcdefgh", click.getReferralCode().getUserId());
        assertEquals("9", click.getReferralCode().getShareId());
        Sdk.await(() -> Sdk.API.clicks(Sdk.deviceId()).contains("/level/7"));
    }
}
