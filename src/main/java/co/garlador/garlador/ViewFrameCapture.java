package co.garlador.garlador;

class ViewFrameCapture extends FrameCapture {
    ViewFrameCapture(double scale) {
    }
}
