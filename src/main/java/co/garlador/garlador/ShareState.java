package co.garlador.garlador;

/**
 * The JsonName values are the stored and transmitted strings. Renaming the constants is harmless,
 * but changing these values breaks reading existing data.
 */
public enum ShareState {
    @JsonName(value = "sent")
    SENT,
    @JsonName(value = "clicked")
    CLICKED,
    @JsonName(value = "opened")
    OPENED,
    @JsonName(value = "installed")
    INSTALLED
}
