package co.garlador.garlador;

/**
 * The codec of the SDK's frame files.
 */
final class BitmapCodecs {
    private static final BitmapCodecs INSTANCE = new BitmapCodecs();
    private final BitmapCodec codec = new BitmapCodec();

    static BitmapCodecs instance() {
        return INSTANCE;
    }

    BitmapCodec getCodec() {
        return codec;
    }
}
