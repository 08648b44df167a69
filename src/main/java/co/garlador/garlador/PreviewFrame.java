package co.garlador.garlador;

/**
 * One frame of a preview: its file and how long it shows.
 */
class PreviewFrame {
    final String path;
    final int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
