package co.garlador.garlador;

/**
 * The listener that share results go to: GarladorConfig's, or the one setShareListener adapts.
 */
class EventListenerHolder {
    private volatile BaseEventListener listener;

    void setListener(BaseEventListener listener) {
        this.listener = listener;
    }

    BaseEventListener getListener() {
        return listener;
    }
}
