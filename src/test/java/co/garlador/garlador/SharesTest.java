package co.garlador.garlador;

import static co.garlador.garlador.Sdk.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The shares list with the API's states, deleting shares, and the shares after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {
    private static boolean isLevel1(Share share) {
        return share.getUrl().getPath().equals("/level/1");
    }

    @Test
    public void sharesKeepTheirStatesFromTheApi() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Garlador garlador = ShareTest.start(activity, new GarladorConfig());
        for (String level : new String[] {"level/1", "level/2"}) {
            garlador.share(activity, new ShareConfig().url(Uri.parse(level)));
            ShareTest.shareIntent(activity);
        }
        await(() -> garlador.getShares(null, s -> !s.isSubmitted()).isEmpty());
        List<Share> shares = garlador.getShares(null);
        assertEquals("/level/2", shares.get(0).getUrl().getPath());
        assertEquals(ShareState.SENT, shares.get(1).getState());

        // Another device opens the first share's link, for the first time.
        Sdk.click("other-device", "https://link.sdk.example/ninjabattle/level/1", shares.get(1).getReferralCode().toString());

        // The filtered list comes at once, then again with the API's states.
        List<List<Share>> updates = new ArrayList<List<Share>>();
        List<Share> level1 = garlador.getShares(updates::add, SharesTest::isLevel1);
        assertEquals(List.of(shares.get(1)), level1);
        List<Share> updated = await(() -> updates.isEmpty() ? null : updates.get(0));
        assertEquals(1, updated.size());
        assertEquals(ShareState.INSTALLED, updated.get(0).getState());

        garlador.deleteShares(SharesTest::isLevel1);
        assertEquals("/level/2", garlador.getShares(null).get(0).getUrl().getPath());
        assertEquals(1, garlador.getShares(null).size());

        // After a restart the saved shares are read back.
        Share kept = garlador.getShares(null).get(0);
        List<Share> restarted = new Garlador(activity, Sdk.APP_KEY, new GarladorConfig()).getShares(null);
        assertEquals(1, restarted.size());
        assertEquals(kept.getReferralCode(), restarted.get(0).getReferralCode());
        assertEquals(kept.getUrl(), restarted.get(0).getUrl());
        assertEquals(kept.getCreatedAt(), restarted.get(0).getCreatedAt());

        // No filter deletes every share, also from the shares file.
        garlador.deleteShares(null);
        assertEquals(0, garlador.getShares(null).size());
        assertEquals(0, new Garlador(activity, Sdk.APP_KEY, new GarladorConfig()).getShares(null).size());
    }
}
