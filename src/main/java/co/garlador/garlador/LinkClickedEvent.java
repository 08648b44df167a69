package co.garlador.garlador;

import android.net.Uri;

import java.util.Date;
import java.util.Locale;

/**
 * A Garlador link that opened this app, with its path and referral code.
 */
public final class LinkClickedEvent extends NotificationEvent {
    private final Uri url;
    private final ReferralCode referralCode;
    private final Date createdAt = ThreadHandlers.now();

    LinkClickedEvent(Uri url, ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    /** The link's path, query and fragment, without the referral parameter. */
    public Uri getUrl() {
        return url;
    }

    /** The referral code of the link, or null when it had none. */
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)", url,
                referralCode == null ? null : referralCode.toString(true));
    }
}
