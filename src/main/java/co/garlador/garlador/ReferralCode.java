package co.garlador.garlador;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a referral code. The referral code should only be used in order to
 * propagate user referrals, for instance through share urls. It is not
 * by any means a secure way to authenticate a user and should not be used
 * for such purposes!
 */
public class ReferralCode implements Serializable {

    /**
     * Kept fixed so previously serialized instances still deserialize. Change it only when the
     * serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;

    ReferralCode(String userId, String shareId) {
        // User ids shorter than 8 characters are discarded; resolveUserId then falls back to the
        // value stored in preferences.
        if (userId == null || userId.length() < ReferralCodeParser.USER_ID_LENGTH) {
            this.userId = null;
        } else {
            this.userId = userId;
        }
        this.shareId = shareId;
    }

    /**
     * Gets the generated user id that was used for this referral.
     * This can be used in order to uniquely identify this person, but it is not
     * secure by any means!
     */
    public String getUserId() {
        // Never returns null: a missing id, or any runtime failure while reading preferences,
        // yields an empty string.
        try {
            final String result = resolveUserId();
            return (result == null ? "" : result);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return "";
        }
    }

    /**
     * Whether this referral code has a user id.
     */
    boolean hasUserId() {
        return resolveUserId() != null;
    }

    /**
     * Resolves the user id, falling back to the one stored in the preferences.
     */
    private String resolveUserId() {
        if (userId != null) {
            return userId;
        }
        // Read on every call, so a value stored later is picked up by existing instances.
        return ServiceLocator.get().getPreferences().getString("garlador-referral-link", null);
    }

    /**
     * Gets the share id. This can be used in order to uniquely identify this particular
     * share.
     */
    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReferralCode that = (ReferralCode) o;

        // Equality compares the concatenated user id and share id text.
        return (toString() != null && toString().equals(that.toString()));
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean verbose) {
        if (!verbose) {
            // The user id is directly followed by the share id, with no separator. This is the
            // form written to the "_m" share link parameter and the serialized "id" key.
            return getUserId() + getShareId();
        }

        return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")", getUserId(), getShareId());
    }
}
