package co.garlador.garlador;

abstract class FrameCapture {
}
