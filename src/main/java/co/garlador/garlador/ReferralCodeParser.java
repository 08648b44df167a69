package co.garlador.garlador;

/**
 * Reads the text form of a referral code: the 8-character user id followed by the share id.
 */
class ReferralCodeParser {
    static final int USER_ID_LENGTH = 8;

    ReferralCode parse(String text) {
        if (text == null) {
            return null;
        }
        int split = Math.min(USER_ID_LENGTH, text.length());
        return new ReferralCode(text.substring(0, split), text.substring(split));
    }
}
