package co.garlador.garlador;

class CaptureSession {
    void handleLifecycleEvent() {
    }
}
