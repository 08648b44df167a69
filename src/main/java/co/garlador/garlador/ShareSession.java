package co.garlador.garlador;

/**
 * The share in progress: begun when a share starts ShareActivity, ended by ShareActivity.
 */
final class ShareSession {
    private static volatile String shareId;

    private ShareSession() {
    }

    static void begin(String id) {
        shareId = id;
    }

    static String current() {
        return shareId;
    }

    static void end() {
        shareId = null;
    }
}
