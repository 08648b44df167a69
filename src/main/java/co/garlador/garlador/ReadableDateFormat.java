package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date format of the SDK's toString methods.
 */
class ReadableDateFormat extends SimpleDateFormat {
    ReadableDateFormat() {
        super("yyyy-MM-dd HH:mm:ss.SSS z", Locale.ENGLISH);
    }
}
