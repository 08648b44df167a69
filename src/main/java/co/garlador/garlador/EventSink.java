package co.garlador.garlador;

import android.content.SharedPreferences;

class EventSink {
    static volatile boolean hasListener = false;

    EventSink(String appId, ReferralCodeParser referralCodeParser, SharedPreferences preferences,
              BaseEventListener listener) { }
    String getSessionContext() { return null; }
    void onLinkClicked(LinkClickedEvent event) { throw new UnsupportedOperationException("Events land with issue 4"); }
    void setUserIdListener(Garlador.OnUserIdReceivedListener listener) { }
}
