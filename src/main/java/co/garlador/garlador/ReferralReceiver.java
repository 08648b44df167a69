/*
 * Receives a broadcast carrying a referrer string and, when ThreadHandlers accepts it as a link,
 * parses it into a Uri for Garlador's deep-link handling. Runtime exceptions are logged and
 * swallowed, so the receiver does not throw back into the system.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final long startTimeNs = System.nanoTime();
        try {
            if (intent == null) {
                Diagnostics.log("Received null intent");
                return;
            }

            // The referrer is read from the "referrer" string extra.
            String referrer = intent.getStringExtra("referrer");
            Diagnostics.log("Received the following intent " + referrer);

            if (!ThreadHandlers.isValidLink(referrer)) {
                return;
            }

            Garlador.handleDeepLink(Uri.parse(referrer));

            // Timing is recorded only when the link was handed on.
            Diagnostics.timing("ReferralReceiver.onReceive", startTimeNs);

        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

}
