package co.garlador.garlador;

import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.util.Date;

/**
 * Where link clicks and the API's answers arrive: it keeps the user id and the clock offset the
 * API gives, and hands events to the app's listener, on the thread that brings them (the caller's
 * for a link, the core client's executor for the API's events).
 */
class EventSink {
    /** Set once a deprecated OnEventsReceivedListener was given to start. */
    static volatile boolean hasListener = false;

    private final String appId;
    private final SharedPreferences preferences;
    private final BaseEventListener listener;
    private CoreClient coreClient;
    private Garlador.OnUserIdReceivedListener userIdListener;
    /** The user id the API gave in this run, null until it answers. */
    private String userId;
    /** The referral code of the last link clicked in this run. */
    private volatile ReferralCode sessionReferralCode;

    EventSink(String appId, ReferralCodeParser referralCodeParser, SharedPreferences preferences,
              BaseEventListener listener) {
        this.appId = appId;
        this.preferences = preferences;
        this.listener = listener;
    }

    String getAppId() {
        return appId;
    }

    void setCoreClient(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /** The referral code of the link that opened this session, which a share made now carries; or null. */
    String getSessionContext() {
        ReferralCode code = sessionReferralCode;
        return code == null ? null : code.toString();
    }

    /** Tells the listener, and queues the click for the API. */
    void onLinkClicked(LinkClickedEvent event) {
        if (event.getReferralCode() != null) {
            sessionReferralCode = event.getReferralCode();
        }
        if (listener != null) {
            listener.linkClicked(event);
        }
        coreClient.sendLinkClick(event);
    }

    /** Hands the user id to the listener, at once when it has already arrived. */
    synchronized void setUserIdListener(Garlador.OnUserIdReceivedListener listener) {
        userIdListener = listener;
        if (listener != null && userId != null) {
            listener.onUserIdReceived(userId);
        }
    }

    /** An answer of the API: its user id, its clock and the events for this device. */
    void onApiAnswer(JsonObject answer) {
        // The API's clock less this device's; ThreadHandlers.now() applies it.
        Date time = parseDate(answer.get("time"));
        long offset = time.getTime() - System.currentTimeMillis();
        ClockOffset.apply(offset);
        preferences.edit().putLong("garlador-local-time-offset", offset).apply();

        String id = answer.get("userId").getAsString();
        synchronized (this) {
            preferences.edit().putString("garlador-referral-link", id).apply();
            if (!id.equals(userId)) {
                userId = id;
                if (userIdListener != null) {
                    userIdListener.onUserIdReceived(id);
                }
            }
        }

        for (JsonElement element : answer.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            Share share = ServiceLocator.get().getGson().fromJson(event.get("share"), Share.class);
            String otherUserId = event.get("userId").getAsString();
            boolean firstSession = event.get("isFirstSession").getAsBoolean();
            Date createdAt = parseDate(event.get("createdAt"));
            Diagnostics.logValue("event", event);
            if (listener == null) {
                continue;
            }
            // The other user is the one who opened a sent share, or who sent a received one.
            if ("sentShareOpened".equals(event.get("type").getAsString())) {
                listener.sentShareOpened(new SentShareOpenedEvent(firstSession, otherUserId, share, createdAt));
            } else if ("receivedShareOpened".equals(event.get("type").getAsString())) {
                listener.receivedShareOpened(new ReceivedShareOpenedEvent(firstSession, otherUserId, share, createdAt));
            }
        }
    }

    private static Date parseDate(JsonElement text) {
        return IsoDateFormat.getInstance().parse(text.getAsString(), new ParsePosition(0));
    }
}
