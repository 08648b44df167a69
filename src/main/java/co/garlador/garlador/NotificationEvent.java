package co.garlador.garlador;

import java.util.Date;

/**
 * Base of the events that reach an {@link EventListener}.
 */
public abstract class NotificationEvent {
    /**
     * @return A {@link Date} object representing when the event occurred.
     */
    public abstract Date getCreatedAt();
}
