package co.garlador.garlador;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event which represents an opened share by the current user.
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {

    private final boolean isFirstSession;
    private final String receiverUserId;
    private final Share share;
    private final Date date;

    /**
     * Kept fixed so previously serialized events still deserialize. Change it only when the
     * serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values are stored exactly as given. Nothing here normalizes a null receiver user id or date.
     */
    SentShareOpenedEvent(boolean isFirstSession, String receiverUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * Returns the original share that was opened.
     */
    public Share getShare() {
        return share;
    }

    /**
     * Returns the receiver's user id, or possibly an empty string if it was
     * unavailable.
     * @return The receiver's user id, or an empty string
     */
    public String getReceiverUserId() {
        return receiverUserId;
    }

    /**
     * Returns whether or not the receiver of this previously shared
     * event got it from their initial session.
     */
    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * @return A {@link Date} object representing when the event occurred.
     */
    @Override
    public Date getCreatedAt() {
        return date;
    }

    /**
     * @return A string describing the object. Only exposed for debugging purposes.
     */
    @Override
    public String toString() {
        // A new formatter is created per call because DateFormat instances are not thread-safe.
        final DateFormat format = new ReadableDateFormat();
        return String.format(Locale.ENGLISH, "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession ? "true" : "false", receiverUserId, format.format(date), share);
    }
}
