/*
 * Deprecated names for the link-clicked and share-opened events.
 */
package co.garlador.garlador;

@Deprecated
public enum EventType {
    LINK_CLICKED,
    RECEIVED_SHARE_OPENED,
    SENT_SHARE_OPENED
}
