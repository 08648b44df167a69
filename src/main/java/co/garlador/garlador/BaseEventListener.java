/*
 * Callbacks for every event kind: link clicks and opened shares pass an event object, while share
 * completion and dismissal pass nothing.
 */
package co.garlador.garlador;

/**
 * A listener that listens for all events.
 */
public interface BaseEventListener extends BaseListener {
    void linkClicked(LinkClickedEvent event);
    void receivedShareOpened(ReceivedShareOpenedEvent event);
    void sentShareOpened(SentShareOpenedEvent event);
    void shareCompleted();
    void sharePossiblyCompleted();
    void shareDismissed();
}
