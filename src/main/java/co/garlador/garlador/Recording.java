package co.garlador.garlador;

import android.graphics.Rect;

import java.util.Date;

class Recording {
    Recording(ImmutableRecordingConfig config) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    Recording(RecordingConfig config, boolean created) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    String getIdentifier() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getMaxFrames() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    double getPeakLocation() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getScore() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setDateCreated(Date date) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setDateFinished(Date date) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setFrameRate(int frameRate) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setMediaId(String mediaId) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void setSize(int width, int height) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    Rect getCropRect() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    Date getDateCreated() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    Date getDateFinished() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getFrameRate() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getWidth() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getHeight() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getLastFrameDelay() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    FrameOverlay getLastFrameOverlay() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    String getMediaId() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    BaseOverflowStrategy getOverflowStrategy() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getTargetFrameRate() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    int getTargetPlaybackFrameRate() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
}
