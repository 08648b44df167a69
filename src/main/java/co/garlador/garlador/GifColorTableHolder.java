package co.garlador.garlador;

/**
 * The color table of every GIF encoded in this process.
 */
final class GifColorTableHolder {
    static volatile GifColorTable colorTable = GifColorTable.ANALYZED;

    private GifColorTableHolder() {
    }
}
