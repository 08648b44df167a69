package co.garlador.garlador;

import java.util.Date;
import java.util.Locale;

/**
 * An event which represents a share from another user that the current user opened.
 */
public final class ReceivedShareOpenedEvent extends NotificationEvent {
    private final boolean isFirstSession;
    private final String senderUserId;
    private final Share share;
    private final Date date;

    ReceivedShareOpenedEvent(boolean isFirstSession, String senderUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    /** Returns the share that was opened. */
    public Share getShare() {
        return share;
    }

    /** Returns the user id of the user who sent the share. */
    public String getSenderUserId() {
        return senderUserId;
    }

    /** Returns whether the share was opened in the first session of this install. */
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @Override
    public Date getCreatedAt() {
        return date;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, date == null ? null : new ReadableDateFormat().format(date), share);
    }
}
