package co.garlador.garlador;

class FrameRecorder {
}
