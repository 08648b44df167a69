package co.garlador.garlador;

/**
 * Configuration for Garlador.
 */
public final class GarladorConfig {

    private String wrapperName;
    private String wrapperVersion;
    /**
     * One slot serves both setters, so eventListener and baseEventListener overwrite each other
     * and the last call wins.
     */
    private BaseEventListener eventListener;

    /**
     * Sets the name and version of the wrapper using the SDK.
     *
     * @param wrapperName name of the wrapper
     * @param wrapperVersion version of the wrapper
     */
    public GarladorConfig wrapper(String wrapperName, String wrapperVersion) {
        // Nulls are accepted here. The deprecated Garlador.start overload calls this only when
        // both values are non-null.
        this.wrapperName = wrapperName;
        this.wrapperVersion = wrapperVersion;
        return this;
    }

    /**
     * Provide your own {@link EventListener} to receive events such as shareCompleted etc.
     *
     * @param eventListener the listener that will be called
     */
    public GarladorConfig eventListener(EventListener eventListener) {
        // Returns this, so calls can be chained.
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Provide a {@link BaseEventListener} to receive events.
     * If you already have your own instance of {@link EventListener} please use {@link GarladorConfig#eventListener(EventListener)}.
     *
     * @param eventListener the listener that will be called
     */
    public GarladorConfig baseEventListener(BaseEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    String getWrapperName() {
        return wrapperName;
    }

    String getWrapperVersion() {
        return wrapperVersion;
    }

    BaseEventListener getEventListener() {
        return eventListener;
    }
}
