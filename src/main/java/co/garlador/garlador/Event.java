/*
 * Deprecated event value carrying a type, a data map, a first-session flag, a creation time and an
 * optional share; the constructor seeds the map with a link's url and referral code. fromUri turns
 * an incoming Uri into that link: it rebuilds a path, query and fragment string, strips the _m
 * parameter from it and parses that parameter's value into a referral code. The getters read the
 * data map back by key, with the url falling back to "/" and isFirstSession reporting false for
 * link-clicked events.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public final class Event implements Serializable {

    /**
     * The type of event
     */
    @SerializedName("type")
    public final EventType type;

    /**
     * Event data associated with the current event.
     */
    @SerializedName("data")
    private final Map<String, Object> data;

    /**
     * Whether this is the first session associated an install of your game
     */
    @SerializedName("isFirstSession")
    private final boolean firstSession;

    /**
     * A time when the event was created at
     */
    @SerializedName("createdAt")
    private Date createdAt;

    /**
     * A share associated with the event
     */
    @SerializedName("share")
    private Share share;

    /**
     * referralLink must be non-null; its two fields are stored under the keys that getUrl and
     * getReferralCode read. createdAt and share stay null until their setters run.
     */
    Event(
            final EventType type,
            final boolean firstSession,
            final ReferralLink referralLink) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = new HashMap<>();
        this.data.put("url", referralLink.url);
        this.data.put("referralCode", referralLink.referralCode);
    }

    static ReferralLink fromUri(final Uri uri, final ReferralCodeParser parser) {
        final StringBuilder normalizedUrlPath = new StringBuilder();
        final int pathStart;
        final String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("https")) {
            pathStart = 1;
        } else {
            pathStart = 0;
        }
        final List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() <= pathStart) {
            normalizedUrlPath.append("/");
        }
        for (int i = pathStart; i < pathSegments.size(); i++) {
            normalizedUrlPath.append("/").append(pathSegments.get(i));
        }
        if (uri.getEncodedQuery() != null) {
            normalizedUrlPath.append("?").append(uri.getEncodedQuery());
        }
        if (uri.getFragment() != null) {
            normalizedUrlPath.append("#").append(uri.getFragment());
        }

        // When _m is the first query parameter, as in /p?_m=abc&x=1, removing it leaves /p&x=1,
        // and the second replacement turns the first & after a prefix without ? into ?, giving
        // /p?x=1.
        String url = normalizedUrlPath.toString();

        // Remove existing _m query param
        url = url.replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "");

        // Fix first occurrence of multiple question marks
        url = url.replaceFirst("^([^?]*)&", "$1?");

        // The code is read from the Uri itself, so it is found even though the url string no
        // longer holds it; with no _m, null is handed to the parser.
        final String referralCodeString = uri.getQueryParameter("_m");
        return new ReferralLink(url, parser.parse(referralCodeString));
    }

    public Share getShare() {
        return share;
    }

    void setShare(final Share share) {
        this.share = share;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Casts whatever is stored under the key; the constructor stores only url and referralCode, so
     * this key has a value only if the map is filled elsewhere.
     */
    public String getReceiverUserId() {
        return (String) getData().get("receiverUserId");
    }

    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    /**
     * Retrieves the referral code associated with the current link
     *
     * @return the referral code
     */
    public ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    /**
     * Falls back to "/" when no url is stored, the same root path fromUri produces for an empty
     * path.
     */
    public String getUrl() {
        String url = (String) getData().get("url");
        if (url == null) {
            url = "/";
        }
        return url;
    }

    /**
     * For LINK_CLICKED the stored flag is ignored: a diagnostic is logged and false returned.
     */
    public boolean isFirstSession() {
        if (type == EventType.LINK_CLICKED) {
            Diagnostics.log("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        } else {
            return firstSession;
        }
    }

    /**
     * Gets the date and time the event was tracked.
     *
     * @return the date and time the event was tracked
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "Event" + "{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                "}";
    }

    void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Pairs the normalized url with the parsed code; the Event constructor copies both into its
     * data map.
     */
    static class ReferralLink {
        final String url;
        final ReferralCode referralCode;

        ReferralLink(final String url, final ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }
}
