package co.garlador.garlador;

import android.content.Context;
import android.view.View;

class RecordingController {
    RecordingController(Context context, CaptureSession captureSession) { }
    static void setFrameCapture(FrameCapture frameCapture) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void startRecording(View view, RecordingConfig config) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void captureFrame(View view, RecordingConfig config, boolean newSession) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void pauseRecording() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void stopRecording() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void deleteRecording(String id) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void registerScoreChange(int scoreChange) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setKeepCompletedRecordings(boolean keep) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setDefaultRecordingConfig(RecordingConfig config) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    RecordingConfig getDefaultRecordingConfig() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    Recording getRecording(String id) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getNumberOfFrames(String id) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getFrameRate(String id) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    PreviewData getPreviewData(String id, String sessionContext) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    boolean isEnabled() { return false; }
}
