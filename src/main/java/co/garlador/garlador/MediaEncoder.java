package co.garlador.garlador;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * An encoder of this device.
 */
class MediaEncoder {
    /** The device's encoders, from MediaCodecList; a VideoEncoder for each that takes video. */
    static List<MediaEncoder> list(Context context) {
        List<MediaEncoder> encoders = new ArrayList<MediaEncoder>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            boolean video = false;
            for (String type : info.getSupportedTypes()) {
                video |= type.startsWith("video/");
            }
            encoders.add(video ? new VideoEncoder() : new MediaEncoder());
        }
        return encoders;
    }
}
