package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ShareSelectedReceiver extends BroadcastReceiver {
    ShareSelectedReceiver(ShareController shareController) { }
    @Override
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
}
