package co.garlador.garlador;

/**
 * The palette of the GIF encoder: ANALYZED is made from the recording's own frames, FIXED is one
 * palette for every GIF. The ordinal is the value the native encoder takes.
 */
public enum GifColorTable {
    ANALYZED,
    FIXED
}
