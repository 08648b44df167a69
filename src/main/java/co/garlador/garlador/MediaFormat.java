/*
 * Describes the media formats a recording can be written as, each with a MIME type, a file
 * extension (none for TEXT) and its own check of whether it can be encoded on this device; both
 * file methods hand the extension to ThreadHandlers.resolveFile.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.Locale;

enum MediaFormat {

    GIF("image/gif", ".gif") {
        @Override
        boolean isEncodable(Context context) {
            return true;
        }
    },

    MP4("video/mp4", ".mp4") {

        private volatile Boolean cachedEncodeable = null;

        // Scans MediaEncoder.list once and caches whether any VideoEncoder exists; synchronized so
        // concurrent first calls scan only once, and later calls return the cached answer.
        @Override
        synchronized boolean isEncodable(Context context) {
            if (cachedEncodeable != null) {
                return cachedEncodeable;
            }
            cachedEncodeable = false;
            for (MediaEncoder encoder : MediaEncoder.list(context)) {
                if (encoder instanceof VideoEncoder) {
                    cachedEncodeable = true;
                    break;
                }
            }
            return cachedEncodeable;
        }
    },

    TEXT("text/plain", null) {
        @Override
        boolean isEncodable(Context context) {
            return false;
        }
    };

    final String mimeType;
    final String extension;

    abstract boolean isEncodable(Context context);

    private MediaFormat(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    String wildcardMimeType() {
        return this.mimeType.substring(0, this.mimeType.indexOf("/")) + "/*";
    }

    File createFile(Context context, String directory, String baseFileName) {
        return ThreadHandlers.resolveFile(context, directory, baseFileName, extension, false);
    }

    File createTempFile(Context context, String directory, String baseFileName) {
        return ThreadHandlers.resolveFile(context, directory, baseFileName, extension, true);
    }

    @Override
    public String toString() {
        // A fixed locale keeps the result stable; under a Turkish default locale, GIF would
        // lower-case with a dotless ı.
        return name().toLowerCase(Locale.ENGLISH);
    }
}
