package co.garlador.garlador;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * ShareConfig customizes the behaviour of sharing short links, e.g. by adding a
 * GIF to the shared message or changing the modal title before sharing.
 */
public class ShareConfig extends ImmutableShareConfig {

    /**
     * Merges any set values in the other config into a new config,
     * which is then returned. If a value is not set in other, the
     * value of this config is used.
     *
     * @param other Config to merge with; ok to be null
     *
     * @return Merged share config
     */
    ImmutableShareConfig mergeWith(ShareConfig other) {
        // Data is always copied into a fresh map, so the merge changes neither config's map. The
        // copy of this config's data is made even when other is null.
        ImmutableShareConfig config = new ImmutableShareConfig();
        if (this.data != null) {
            config.data = new HashMap<String, String>();
            config.data.putAll(this.data);
        }
        if (other == null) {
            config.recordingId = recordingId;
            config.fallbackImage = fallbackImage;
            config.fallbackImageAsset = fallbackImageAsset;
            config.url = url;
            config.strategy = strategy;
            config.message = message;
            config.modalTitle = modalTitle;
            return config;
        }
        // Each field of other wins when non-null; otherwise this config's value is kept.
        config.recordingId = other.recordingId != null ? other.recordingId : recordingId;
        config.fallbackImage = other.fallbackImage != null ? other.fallbackImage : fallbackImage;
        config.fallbackImageAsset = other.fallbackImageAsset != null ? other.fallbackImageAsset : fallbackImageAsset;
        config.url = other.url != null ? other.url : url;
        config.strategy = other.strategy != null ? other.strategy : strategy;
        config.message = other.message != null ? other.message : message;

        // Values in other's data take priority
        if (other.data != null) {
            // Copy into a new map instead of modifying other's data
            if (config.data == null) {
                config.data = new HashMap<String, String>();
            }
            // Keys present in both maps take other's value. Example: this {a=1, b=2} and other
            // {b=3} merge to {a=1, b=3}.
            config.data.putAll(other.data);
        }
        config.modalTitle = other.modalTitle != null ? other.modalTitle : modalTitle;
        return config;
    }

    /**
     * Sets the id of the recording to share, as set by
     * {@link RecordingConfig#id(String)}.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig recordingId(String recordingIdentifier) {
        this.recordingId = recordingIdentifier;
        return this;
    }

    /**
     * Sets the share message for the share.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the location of a fallback asset to use for the image/video
     * when there is none.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig fallbackImageAsset(String url) {
        this.fallbackImageAsset = url;
        return this;
    }

    /**
     *  Deprecated. Use {@link #fallbackImageAsset(String)} instead.
     */
    @Deprecated
    public ShareConfig fallbackImageUrl(String url) {
        // Sets the same field as fallbackImageAsset(String); whichever is called last wins.
        this.fallbackImageAsset = url;
        return this;
    }

    /**
     * Sets a resource id of the image to use as share preview if there is no
     * generated GIF or video.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig fallbackImage(int resourceId) {
        // Stored as a set value, so in a merge even a resource id of 0 from other replaces this
        // config's image.
        this.fallbackImage = resourceId;
        return this;
    }

    /**
     * Sets the url for the link in the sharing modal.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig url(Uri url) {
        this.url = url;
        return this;
    }

    /**
     * Sets the custom share data that should be passed with the share.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig data(Map<String, String> data) {
        // The map is stored as given, not copied. Changes made to it before a merge still show in
        // the merged config.
        this.data = data;
        return this;
    }

    /**
     * Sets the strategy to use when sending shares. See the documentation of
     * {@link SharingStrategy} for more info.
     *
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig strategy(SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Sets the title of the sharing modal.
     *
     * @param modalTitle the title of the modal.
     * @return The resulting share config, to allow fluenting calls
     */
    public ShareConfig modalTitle(String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }
}
