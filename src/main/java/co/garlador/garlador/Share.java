/*
 * Models one share: its referral code, normalized relative url, state, submission flag,
 * fallback-GIF marker, media id, custom data and timestamps. Gson maps fields by their
 * SerializedName keys, while Java serialization writes the url separately as text. buildShareUri
 * turns the stored relative url into an absolute https link under a short domain and subdomain.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a share, with its state, url, custom data and timestamps. Contains no
 * code for triggering a share.
 */
public class Share implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "id")
    private ReferralCode referralCode;
    /**
     * transient keeps both Gson's field mapping and default Java serialization away from the Uri;
     * writeObject and readObject carry it as a string instead.
     */
    @SerializedName(value = "url")
    private transient Uri url;
    @SerializedName(value = "state")
    private ShareState state;
    @SerializedName(value = "isSubmitted")
    private boolean submitted = false;
    @SerializedName(value = "gifState")
    private String gifState; // null or "fallback"
    @SerializedName(value = "mediaId")
    private String mediaId;
    @SerializedName(value = "createdAt")
    private Date createdAt;
    @SerializedName(value = "updatedAt")
    private Date updatedAt;
    @SerializedName(value = "data")
    private Map<String, String> data;

    /**
     * A new share starts as SENT with created and updated set to the same instant; a null data map
     * becomes an empty one, so getData never returns null for shares built here.
     */
    Share(Uri url, Map<String, String> data, ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.updatedAt = this.createdAt = ThreadHandlers.now();
        this.data = data == null ? new HashMap<String, String>() : data;
        normalizeUrl(url);
    }

    /**
     * Returns the referral code that triggered the original share.
     *
     * @return The referral code as ReferralCode
     */
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * Orders shares by creation date, newest first.
     */
    @Override
    public int compareTo(Object other) {
        // Casting throws ClassCastException for anything that is not a Share.
        final Share otherShare = (Share) other;
        return compareByCreatedAt(otherShare);
    }

    String getReferralShareId() {
        // The referral code must be non-null here; the constructor stores whatever it is given.
        return referralCode.getShareId();
    }

    /**
     * @return The current state of this share.
     */
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    /**
     * @return The date at which this share was created.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The date at which this share was updated.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * @return The custom data associated with this share.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Returns the url associated with this share.
     * @return The url associated with this share.
     */
    public Uri getUrl() {
        return url;
    }

    /**
     * Keeps only path, query and fragment, dropping scheme and host: an absolute url with path /a,
     * query b=1 and fragment c becomes /a?b=1#c, and a relative path foo/bar gets a leading slash
     * as /foo/bar. A null url, or any runtime failure while rebuilding, gives /.
     */
    private void normalizeUrl(Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        try {
            final Uri.Builder builder = new Uri.Builder();
            if (!url.getPath().startsWith("/")) {
                builder.path("/").appendEncodedPath(url.getEncodedPath());
            } else {
                builder.encodedPath(url.getEncodedPath());
            }
            builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
            this.url = builder.build();
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            this.url = Uri.parse("/");
        }
    }

    void setFallbackGif() {
        this.gifState = "fallback";
    }

    boolean isFallbackGif() {
        return "fallback".equals(this.gifState);
    }

    @Override
    public String toString() {
        final DateFormat dateFormat = new ReadableDateFormat();
        return String.format(Locale.ENGLISH, "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)", this.state,
            referralCode.toString(true), this.url, this.data, dateFormat.format(this.createdAt), dateFormat.format(this.updatedAt));
    }

    Uri buildShareUri(String shortDomain, String subDomain) {
        // A bare root path is dropped so the link ends at the subdomain: subDomain app with path
        // /promo gives /app/promo, and with path / gives just /app.
        String path = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");

        builder.authority(shortDomain);
        builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", subDomain, path));

        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }

        // _m carries user id plus share id and is added only when a user id resolves, possibly
        // from stored preferences; it is appended after any existing query.
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }

        builder.fragment(this.url.getFragment());

        return builder.build();
    }

    /** The url, which Uri can't serialize, is written as its text. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields; readObject must read it back in the same position.
        out.writeObject(url.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        url = Uri.parse((String) in.readObject());
    }

    boolean isSubmitted() {
        return submitted;
    }

    void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    String getMediaId() {
        return this.mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int compareByCreatedAt(Share share) {
        // Compares the argument's date against this one, reversing the natural order so later
        // shares sort first; both createdAt values must be non-null.
        return share.createdAt.compareTo(this.createdAt);
    }
}
