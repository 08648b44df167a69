package co.garlador.garlador;

import android.graphics.Rect;

import java.util.Date;

/**
 * A recording: the settings it was made with, its overflow strategy (which holds its frames), its
 * frame size and its dates. It is completed once its date finished is set.
 */
class Recording {
    private final String identifier;
    private final Rect cropRect;
    private final int targetFrameRate;
    private final int targetPlaybackFrameRate;
    private final int lastFrameDelay;
    private final int maxFrames;
    private final double peakLocation;
    private final FrameOverlay lastFrameOverlay;
    private final BaseOverflowStrategy overflowStrategy;
    private int frameRate;
    private int width;
    private int height;
    private String mediaId;
    private Date dateCreated;
    private Date dateFinished;

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * Takes the config's strategy. A created recording is new: it is dated now and its strategy
     * starts on frames of its own; one read back keeps the state its strategy was read with.
     */
    Recording(ImmutableRecordingConfig config, boolean created) {
        identifier = config.getRecordingId();
        cropRect = config.getCropRect();
        targetFrameRate = config.getFrameRate();
        targetPlaybackFrameRate = config.getPlaybackFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        maxFrames = config.getMaxFrames();
        peakLocation = config.getPeakLocation();
        lastFrameOverlay = config.buildLastFrameOverlay();
        overflowStrategy = config.strategy;
        frameRate = targetFrameRate;
        if (created) {
            dateCreated = ThreadHandlers.now();
            overflowStrategy.bindConfig(this);
        }
    }

    String getIdentifier() {
        return identifier;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    int getScore() {
        return overflowStrategy.getRecordingScore();
    }

    void setDateCreated(Date date) {
        dateCreated = date;
    }

    void setDateFinished(Date date) {
        dateFinished = date;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    Rect getCropRect() {
        return cropRect;
    }

    Date getDateCreated() {
        return dateCreated;
    }

    Date getDateFinished() {
        return dateFinished;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    FrameOverlay getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    String getMediaId() {
        return mediaId;
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    int getTargetFrameRate() {
        return targetFrameRate;
    }

    int getTargetPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }
}
