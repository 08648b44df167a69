package co.garlador.garlador;

/**
 * Marker for the SDK's listener interfaces.
 */
public interface BaseListener {
}
