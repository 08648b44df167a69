package co.garlador.garlador;

/**
 * Thrown when saved or received JSON lacks what the SDK needs.
 */
class InvalidJsonException extends RuntimeException {
    InvalidJsonException(String message) {
        super(message);
    }
}
