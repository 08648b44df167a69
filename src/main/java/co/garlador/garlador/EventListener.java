package co.garlador.garlador;

/**
 * Receives the SDK's events. Every method does nothing, so a listener overrides only what it needs.
 */
public abstract class EventListener implements BaseEventListener {
    @Override
    public void linkClicked(LinkClickedEvent event) {
    }

    @Override
    public void receivedShareOpened(ReceivedShareOpenedEvent event) {
    }

    @Override
    public void sentShareOpened(SentShareOpenedEvent event) {
    }

    @Override
    public void shareCompleted() {
    }

    @Override
    public void sharePossiblyCompleted() {
    }

    @Override
    public void shareDismissed() {
    }
}
