/*
 * Builds plain-text reports: a one-line summary of Build fields, plus listings drawn from
 * MediaCodecList over all codecs. getAvcDecoderCapabilities and getAvcEncoderCapabilities both
 * call getAvcCapabilities and differ only in the encoder flag they pass. Each listing method
 * catches exceptions and returns what it built so far, followed by the exception message.
 */
package app.shared.common.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;

/**
 * Device and codec facts attached to media API bug reports.
 */
public class DeviceInfo {

    private static final String AVC_MIME = "video/avc";

    public static String getDeviceInfo() {
        return "manufacturer=" + Build.MANUFACTURER
                + ", brand=" + Build.BRAND
                + ", model=" + Build.MODEL
                + ", device=" + Build.DEVICE
                + ", hardware=" + Build.HARDWARE
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", release=" + Build.VERSION.RELEASE
                + ", abis=" + Arrays.toString(Build.SUPPORTED_ABIS);
    }

    public static String getAvcDecoderCapabilities() {
        return getAvcCapabilities(false);
    }

    public static String getAvcEncoderCapabilities() {
        return getAvcCapabilities(true);
    }

    /**
     * Every codec of the device: name, encoder/decoder and the types it handles.
     */
    public static String getCodecList() {
        StringBuilder builder = new StringBuilder();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                builder.append(info.getName())
                        .append(info.isEncoder() ? " (encoder): " : " (decoder): ")
                        .append(Arrays.toString(info.getSupportedTypes()))
                        .append('\n');
            }
        } catch (Exception e) {
            // A failure mid-loop keeps the lines already appended, and a null message appends the
            // text "null".
            builder.append(e.getMessage());
        }
        return builder.toString();
    }

    private static String getAvcCapabilities(boolean encoder) {
        StringBuilder builder = new StringBuilder();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                // Keeps only entries whose encoder flag matches (encoder true skips every
                // decoder), then only those listing video/avc among their types, so
                // getCapabilitiesForType is asked only for a type each kept codec reports.
                if (info.isEncoder() != encoder) continue;
                if (!Arrays.asList(info.getSupportedTypes()).contains(AVC_MIME)) continue;
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(AVC_MIME);
                builder.append(info.getName()).append(": ");
                // Video capabilities may be null; the line then holds only the name followed by
                // the profile-level count and colour formats.
                if (caps.getVideoCapabilities() != null) {
                    builder.append("widths=").append(caps.getVideoCapabilities().getSupportedWidths())
                            .append(", heights=").append(caps.getVideoCapabilities().getSupportedHeights())
                            .append(", bitrates=").append(caps.getVideoCapabilities().getBitrateRange());
                }
                // Profile levels are reported as a count only, and colour formats as the full list
                // of integer constants.
                builder.append(", profileLevels=").append(caps.profileLevels.length)
                        .append(", colorFormats=").append(Arrays.toString(caps.colorFormats))
                        .append('\n');
            }
        } catch (Exception e) {
            builder.append(e.getMessage());
        }
        return builder.toString();
    }
}
