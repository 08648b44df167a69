/*
 * Holds recording settings as nullable fields set directly within the package. The getters replace
 * each unset value with a fixed default: 10 fps capture, 12 fps playback, 1000 ms last-frame
 * delay, 0.7 peak location, 50 max frames and the LATEST strategy. buildLastFrameOverlay turns the
 * resource id or asset name into a FrameOverlay and caches it. createRecording builds the overflow
 * strategy before wrapping this config in a Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
    private static final OverflowStrategy defaultOverflowStrategy = OverflowStrategy.LATEST;

    /**
     * An unset id is returned as an empty string, never null.
     */
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    Rect getCropRect() { return cropRect; }

    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        // A reference to no strategy, or a cleared one, gives the default as well.
        OverflowStrategy strategy = overflowStrategyRef == null ? null : overflowStrategyRef.get();
        return strategy == null ? defaultOverflowStrategy : strategy;
    }

    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    /**
     * Get the resource id of an image that is overlaid onto the last frame of the recording.
     *
     * @return drawable resource id or zero
     */
    public int getLastFrameOverlay() {
        // Returns 0 when no resource id is set.
        return lastFrameOverlayResource == null ? 0 : lastFrameOverlayResource;
    }

    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    /* package*/ FrameOverlay buildLastFrameOverlay() {
        // A computed overlay is cached, so later changes to the resource or asset fields are not
        // seen; a null result is not cached and is recomputed on each call. The resource id wins
        // when both resource and asset are set.
        if (lastFrameOverlay != null) {
            return lastFrameOverlay; // Use cached instance
        }
        FrameOverlay result = null;
        if (lastFrameOverlayResource != null) {
            result = new DrawableFrameOverlay(lastFrameOverlayResource);
        } else if (lastFrameOverlayAsset != null) {
            result = new AssetFrameOverlay(lastFrameOverlayAsset);
        }
        lastFrameOverlay = result;
        return result;
    }

    Recording createRecording(Context context) {
        // The strategy field is assigned before the Recording is constructed from this config, and
        // each call replaces it with a new instance.
        strategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps number formatting independent of the device locale; the overlay
        // part comes from buildLastFrameOverlay, which may fill its cache as a side effect.
        return String.format(
                Locale.ENGLISH,
                "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
                getRecordingId(),
                getMaxFrames(),
                getLastFrameDelay(),
                getFrameRate(),
                getPlaybackFrameRate(),
                getOverflowStrategy(),
                buildLastFrameOverlay() == null ? "lastFrameOverlay=null" : buildLastFrameOverlay().toString());
    }

    String recordingId;
    BaseOverflowStrategy strategy;
    Integer frameRate;
    Integer playbackFrameRate;
    Integer lastFrameDelay;
    Double peakLocation;
    Reference<OverflowStrategy> overflowStrategyRef;
    Integer maxFrames;
    Integer lastFrameOverlayResource;
    String lastFrameOverlayAsset;

    FrameOverlay lastFrameOverlay;
    volatile Boolean playbackFrameRateSet;
    Rect cropRect;
}
