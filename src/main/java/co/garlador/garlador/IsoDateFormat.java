package co.garlador.garlador;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * ISO-8601 dates with milliseconds, as the API and the saved shares write them.
 */
final class IsoDateFormat {
    private static final IsoDateFormat INSTANCE = new IsoDateFormat();

    static IsoDateFormat getInstance() {
        return INSTANCE;
    }

    String format(Date date) {
        return ISO8601Utils.format(date, true);
    }

    /** Returns null, with the error index set, when the text is no ISO-8601 date. */
    Date parse(String source, ParsePosition pos) {
        try {
            return ISO8601Utils.parse(source, pos);
        } catch (ParseException e) {
            pos.setErrorIndex(e.getErrorOffset());
            return null;
        }
    }
}
