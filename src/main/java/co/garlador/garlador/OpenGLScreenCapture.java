package co.garlador.garlador;

class OpenGLScreenCapture extends FrameCapture {
    OpenGLScreenCapture(int version, double scale) {
    }
}
