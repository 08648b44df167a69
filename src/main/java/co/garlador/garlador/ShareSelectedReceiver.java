package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the share modal's broadcast of the app the user chose, and tells the ShareController
 * which share it was for.
 */
class ShareSelectedReceiver extends BroadcastReceiver {
    static final String ACTION_SHARE_SELECTED = "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED";
    static final String EXTRA_SHARE_ID = "EXTRA_SHARE_ID";

    private final ShareController shareController;

    ShareSelectedReceiver(ShareController shareController) {
        this.shareController = shareController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName app = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        shareController.onShareSelected(intent.getStringExtra(EXTRA_SHARE_ID), app);
    }
}
