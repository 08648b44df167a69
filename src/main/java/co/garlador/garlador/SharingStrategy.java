package co.garlador.garlador;

/**
 * How a share is sent: LINK shares the recording with a referral link.
 */
public enum SharingStrategy {
    LINK
}
