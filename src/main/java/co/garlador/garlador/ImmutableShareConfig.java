/*
 * Holds share settings as nullable package fields whose getters supply defaults: the LINK
 * strategy, a fixed message and modal title, an empty recording id and 0 for the fallback image.
 * createShare combines the url and data with a referral code into a Share, and toString prints the
 * raw fields, showing null for unset ones.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

class ImmutableShareConfig {

    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    public int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    /**
     * Use {@link #getFallbackImageAsset()} instead
     * @return The fallback image asset to be used
     */
    @Deprecated
    public String getFallbackImageUrl() {
        return fallbackImageAsset;
    }

    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    public Uri getUrl() {
        return url;
    }

    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    /**
     * @return additional data associated with share or null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    /**
     * Passes the raw url and data fields, so either can reach Share as null; the referral code
     * comes from the caller.
     */
    Share createShare(ReferralCode referralCode) {
        return new Share(url, data, referralCode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ShareConfig(");
        sb.append("recordingId=");
        sb.append(recordingId);
        sb.append(",strategy=");
        sb.append(strategy == null ? "null" : strategy.name());
        sb.append(",fallbackImageAsset=");
        sb.append(fallbackImageAsset == null ? "null" : fallbackImageAsset);
        sb.append(",fallbackImage=");
        sb.append(fallbackImage);
        sb.append(",url=");
        sb.append(url == null ? "null" : url);
        sb.append(",data=");
        if (data == null) {
            sb.append("null");
        } else {
            sb.append("(");
            // Entries print as key=value in the map's iteration order, so an insertion-ordered map
            // holding a=1 then b=2 gives (a=1,b=2) once the trailing comma is dropped.
            for (String key : data.keySet()) {
                sb.append(key);
                sb.append("=");
                sb.append(data.get(key));
                sb.append(",");
            }
            // Drop the trailing comma, if any entry was written
            if (!data.isEmpty()) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(")");
        }
        sb.append(",modalTitle=");
        // Only modalTitle is quoted, and the message is not printed at all.
        if (modalTitle == null) {
            sb.append("null");
        } else {
            sb.append("\"");
            sb.append(modalTitle);
            sb.append("\"");
        }
        sb.append(")");
        return sb.toString();
    }

    String recordingId;
    SharingStrategy strategy;
    String fallbackImageAsset;
    Integer fallbackImage;
    Uri url;
    Map<String, String> data;
    String message;
    String modalTitle;
}
