package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.ref.SoftReference;

/**
 * The recording configuration lets you configure the aspects of a recording.
 * This includes factors like how long to record, if a crop rect should be applied, what
 * identifier to use, playback settings and more.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * Merges any set values in the other config into a new config,
     * which is then returned. If a value is not set in other, the
     * value of this config is used.
     */
    ImmutableRecordingConfig mergeWith(RecordingConfig other) {
        // A null field means unset. Each field of other wins when non-null; otherwise this
        // config's value is kept. Example: this has frameRate 10, other has frameRate null and
        // maxFrames 50, so the result has frameRate 10 and maxFrames 50.
        ImmutableRecordingConfig config = new ImmutableRecordingConfig();
        // With no other config, the result is a field-for-field copy of this one.
        if (other == null) {
            config.cropRect = cropRect;
            config.frameRate = frameRate;
            config.playbackFrameRate = playbackFrameRate;
            config.lastFrameDelay = lastFrameDelay;
            config.lastFrameOverlayResource = lastFrameOverlayResource;
            config.lastFrameOverlayAsset = lastFrameOverlayAsset;
            config.maxFrames = maxFrames;
            config.overflowStrategyRef = overflowStrategyRef;
            config.peakLocation = peakLocation;
            config.recordingId = recordingId;
            config.lastFrameOverlay = lastFrameOverlay;
            config.strategy = strategy;
            return config;
        }
        config.cropRect = other.cropRect != null ? other.cropRect : cropRect;
        config.frameRate = other.frameRate != null ? other.frameRate : frameRate;
        config.playbackFrameRate = other.playbackFrameRate != null ? other.playbackFrameRate : playbackFrameRate;
        config.lastFrameDelay = other.lastFrameDelay != null ? other.lastFrameDelay : lastFrameDelay;
        config.lastFrameOverlayResource = other.lastFrameOverlayResource != null ? other.lastFrameOverlayResource : lastFrameOverlayResource;
        config.lastFrameOverlayAsset = other.lastFrameOverlayAsset != null ? other.lastFrameOverlayAsset : lastFrameOverlayAsset;
        config.maxFrames = other.maxFrames != null ? other.maxFrames : maxFrames;
        config.overflowStrategyRef = other.overflowStrategyRef != null ? other.overflowStrategyRef : overflowStrategyRef;
        config.peakLocation = other.peakLocation != null ? other.peakLocation : peakLocation;
        config.recordingId = other.recordingId != null ? other.recordingId : recordingId;
        config.lastFrameOverlay = other.lastFrameOverlay != null ? other.lastFrameOverlay : lastFrameOverlay;
        config.strategy = other.strategy != null ? other.strategy : strategy;
        return config;
    }

    /**
     * Specifies a unique identifier for this recording. The identifier
     * can later be used to access or share this recording. <b>Caution</b>: If two
     * or more recordings have the same identifier, they will collide and you might end
     * up sharing the wrong one!
     *
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig id(String id) {
        // Null is stored as a non-null value. After id(null), a merge therefore takes this
        // identifier instead of falling back to the other config's.
        this.recordingId = id == null ? "" : id;
        return this;
    }

    /**
     * Sets the last frame delay, which indicates how long to stay on the last frame before
     * going to the first frame again.
     *
     * @param lastFrameDelay The last frame delay
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig lastFrameDelay(int lastFrameDelay) {
        // Negative delays are clamped to 0 with a warning rather than rejected.
        if (lastFrameDelay < 0) {
            Diagnostics.warn("Attempted to set last frame delay less than 0, setting to 0");
            this.lastFrameDelay = 0;
        } else {
            this.lastFrameDelay = lastFrameDelay;
        }
        return this;
    }

    /**
     * Sets the maximum amount of frames that can be recorded. Values below 2 are raised to 2.
     *
     * @param maxFrames The maximum number of frames that can be recorded
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig maxFrames(int maxFrames) {
        if (maxFrames < 2) {
            Diagnostics.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
        } else {
            this.maxFrames = maxFrames;
        }
        return this;
    }

    /**
     * Sets the target playback frame rate, that is, how many frames should
     * be re-used per second for the video playback (hence speeding up or slowing
     * down the original video). Used in conjunction with
     * {@link RecordingConfig#frameRate(int) frameRate}, so be sure to
     * set both. If this is not set, we'll make the playback rate slightly
     * faster than the recording rate.
     *
     * @param playbackFrameRate The <i>target</i> playback frame rate
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        // The flag is set before clamping. Any explicit call, even with a value below 1, stops
        // frameRate(int) from deriving the playback rate afterwards.
        playbackFrameRateSet = true;
        if (playbackFrameRate < 1) {
            Diagnostics.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = playbackFrameRate;
        }
        return this;
    }

    /**
     * Sets the peak location, configured as a fraction. Values outside 0 and 1 are
     * clamped to that range.
     *
     * @param peakLocation A double between 0 and 1 inclusive.
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig peakLocation(double peakLocation) {
        // NaN fails both comparisons and is stored unchanged.
        if (peakLocation < 0) {
            Diagnostics.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
        } else if (peakLocation > 1) {
            Diagnostics.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
        } else {
            this.peakLocation = peakLocation;
        }
        return this;
    }

    /**
     * Sets the target recording frame rate in frames per second, that is,
     * how many times per second a screenshot is captured.
     *
     * <p>If this is set but {@link #playbackFrameRate(int) playbackFrameRate}
     * is not, we'll make the playback rate ever so slightly faster than this rate.</p>
     *
     * @param frameRate The <i>target</i> recording frame rate in frames per second
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            Diagnostics.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            // The derived playback rate is recomputed on every call. It follows the latest frame
            // rate until playbackFrameRate(int) is called.
            computePlaybackRate();
        } else {
            this.frameRate = frameRate;
            computePlaybackRate();
        }
        return this;
    }

    /**
     * Sets the crop rect for the recording.
     *
     * @param cropRect The crop rect
     * @return The resulting recording config, to allow fluenting calls
     */
    RecordingConfig setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * Sets the overflow strategy to use.
     *
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // Held softly: once no other strong reference exists, the garbage collector may clear the
        // strategy under memory pressure. Readers must handle a cleared reference.
        this.overflowStrategyRef = new SoftReference<OverflowStrategy>(overflowStrategy);
        return this;
    }

    /**
     * Internal method for setting the basic overflow strategy for deserialization purposes.
     *
     * @return The resulting recording config, to allow fluenting calls
     */
    RecordingConfig setBaseOverflowStrategy(BaseOverflowStrategy baseOverflowStrategy) {
        // Sets a field separate from the one written by overflowStrategy(OverflowStrategy).
        this.strategy = baseOverflowStrategy;
        return this;
    }

    /**
     * Sets the location of an image to overlay over the last frame.
     *
     * @param url The location of the image to use on the last frame of the video
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig lastFrameOverlayAsset(String url) {
        this.lastFrameOverlayAsset = url;
        return this;
    }

    /**
     * Sets the drawable resource to overlay over the last frame.
     *
     * @return The resulting recording config, to allow fluenting calls
     */
    public RecordingConfig lastFrameOverlay(int lastFrameOverlay) {
        this.lastFrameOverlayResource = lastFrameOverlay;
        return this;
    }


    /**
     * Sets the overlay over the last frame.
     *
     * @param overlay The overlay over the last frame.
     * @return The resulting recording config, to allow fluenting calls
     */
    RecordingConfig setLastFrameOverlay(FrameOverlay overlay) {
        this.lastFrameOverlay = overlay;
        return this;
    }

    /**
     * Internally computes the playback frame rate, by multiplying the recording frame rate
     * by 1.2, unless a playback frame rate was set explicitly.
     */
    private void computePlaybackRate() {
        // playbackFrameRate(int) assigns this flag, so an explicit playback rate is never
        // overwritten once it has been called.
        if (playbackFrameRateSet != null) {
            return;
        }
        // Example: a frame rate of 10 gives 12 and 25 gives 30. A frame rate of 1 gives
        // Math.round(1.2f) = 1, so at the minimum, playback equals recording.
        this.playbackFrameRate = Math.round(frameRate * 1.2f);
    }

}
