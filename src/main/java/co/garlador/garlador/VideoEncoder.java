package co.garlador.garlador;

/**
 * An encoder of this device that takes video.
 */
class VideoEncoder extends MediaEncoder {
}
