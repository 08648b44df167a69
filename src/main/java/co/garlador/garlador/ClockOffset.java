package co.garlador.garlador;

/**
 * The API's clock less this device's, in milliseconds; ThreadHandlers.now() applies it.
 */
final class ClockOffset {
    private static volatile long offsetMillis = 0;

    private ClockOffset() {
    }

    static void apply(long offset) {
        offsetMillis = offset;
    }

    static long get() {
        return offsetMillis;
    }
}
