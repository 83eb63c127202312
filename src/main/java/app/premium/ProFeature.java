/*
 * Builds the feature lists shown on the premium screens, reading title and description pairs from
 * string-array resources. Each getter reads pairs from its own array, with the title at an even
 * index and the description at the next odd index, and wraps each pair in a ProFeature. Some
 * entries are FormatFeature objects, built by the private helpers, that also carry a list of
 * format options for ProToolsAdapter to show as a grid. The V2 getters also attach a drawable id
 * per entry for ProToolsAdapterV2. The SerializedName keys let Gson map the fields to and from
 * JSON.
 */
package app.premium;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;

public class ProFeature {
    /**
     * Mutable view state shared with ProToolsAdapter: a tap flips it and bind shows the hidden
     * rows when it is true. It starts collapsed.
     */
    @SerializedName("expanded")
    public boolean expanded = false;

    @SerializedName("title")
    public String title;

    @SerializedName("descriptions")
    public String descriptions;

    /**
     * Holds a drawable resource id, serialized under the key "image". The two-argument constructor
     * leaves it at 0, so only entries built by the V2 getters carry a real icon.
     */
    @SerializedName("image")
    public int imageRes;

    public ProFeature(String title, String descriptions) {
        this.title = title;
        this.descriptions = descriptions;
    }

    public ProFeature(String title, String descriptions, int imageRes) {
        this.title = title;
        this.descriptions = descriptions;
        this.imageRes = imageRes;
    }

    /**
     * The first two options use the one-argument FormatOption constructor. The next five receive
     * forProfile as their second argument. An M4B option with true is appended only when
     * forProfile is false. So true yields 7 options and false yields 8.
     */
    private static ProFeature createAudioFormats(boolean forProfile, String title, String descriptions) {
        FormatFeature feature = new FormatFeature(title, descriptions);

        feature.addFormat(new FormatFeature.FormatOption("MP3"));
        feature.addFormat(new FormatFeature.FormatOption("AAC\n(.M4A)"));
        feature.addFormat(new FormatFeature.FormatOption("AC3", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("FLAC", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("OGG", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("WAV", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MP4", forProfile));
        if (!forProfile) {
            feature.addFormat(new FormatFeature.FormatOption("M4B", true));
        }

        return feature;
    }

    /**
     * Unlike the other helpers, this one takes no flag. The result is always ten codec options:
     * nine use the one-argument constructor and the last passes true.
     */
    private static ProFeature createVideoCodecs(String title, String descriptions) {
        FormatFeature feature = new FormatFeature(title, descriptions);

        feature.addFormat(new FormatFeature.FormatOption("H264"));
        feature.addFormat(new FormatFeature.FormatOption("MPEG4"));
        feature.addFormat(new FormatFeature.FormatOption("MPEG1"));
        feature.addFormat(new FormatFeature.FormatOption("MPEG2"));
        feature.addFormat(new FormatFeature.FormatOption("FLV1"));
        feature.addFormat(new FormatFeature.FormatOption("VP8"));
        feature.addFormat(new FormatFeature.FormatOption("VP9"));
        feature.addFormat(new FormatFeature.FormatOption("WMV1"));
        feature.addFormat(new FormatFeature.FormatOption("WMV2"));
        feature.addFormat(new FormatFeature.FormatOption("X265\n(HEVC)", true));

        return feature;
    }

    /**
     * The first twelve containers take forProfile as their second argument, and the last ten
     * always pass true. That gives 22 options either way, with only the first twelve changing
     * between the two modes.
     */
    private static ProFeature createVideoFormats(boolean forProfile, String title, String descriptions) {
        FormatFeature feature = new FormatFeature(title, descriptions);

        feature.addFormat(new FormatFeature.FormatOption("MP4", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("AVI", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("FLV", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("M4V", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MKV", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MOV", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("3GP", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MPEG", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MPG", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("MTS", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("TS", forProfile));
        feature.addFormat(new FormatFeature.FormatOption("VOB", forProfile));

        feature.addFormat(new FormatFeature.FormatOption("F4V", true));
        feature.addFormat(new FormatFeature.FormatOption("WEBM", true));
        feature.addFormat(new FormatFeature.FormatOption("WMV", true));
        feature.addFormat(new FormatFeature.FormatOption("DAV", true));
        feature.addFormat(new FormatFeature.FormatOption("DAT", true));
        feature.addFormat(new FormatFeature.FormatOption("MOD", true));
        feature.addFormat(new FormatFeature.FormatOption("MOVIE", true));
        feature.addFormat(new FormatFeature.FormatOption("LVF", true));
        feature.addFormat(new FormatFeature.FormatOption("MXF", true));
        feature.addFormat(new FormatFeature.FormatOption("H264", true));

        return feature;
    }

    /**
     * Reads indices 0 through 13, so the array needs at least 14 entries or an
     * ArrayIndexOutOfBoundsException is thrown. The null check guards only against null. The
     * result has 7 items: audio formats with forProfile true, then audio formats with false, then
     * five plain entries.
     */
    public static ArrayList<ProFeature> getProFeatures(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.aCut_pro_features);
        if (featuresStr != null) {
            proFeatures.add(createAudioFormats(true, featuresStr[0], featuresStr[1]));
            proFeatures.add(createAudioFormats(false, featuresStr[2], featuresStr[3]));

            proFeatures.add(new ProFeature(featuresStr[4], featuresStr[5]));
            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7]));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9]));
            proFeatures.add(new ProFeature(featuresStr[10], featuresStr[11]));
            proFeatures.add(new ProFeature(featuresStr[12], featuresStr[13]));
        }
        return proFeatures;
    }

    /**
     * Indices 0..9 are read, so the array needs at least 10 entries. Each item is paired with a
     * fixed icon.
     */
    public static ArrayList<ProFeature> getProFeaturesV2(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.aCut_pro_features_v2);
        if (featuresStr != null) {
            // Pair i, at indices 2i and 2i+1, is tied to the icon on its own line. Reordering the
            // resource array without reordering these lines would pair texts with the wrong icons.
            proFeatures.add(new ProFeature(featuresStr[0], featuresStr[1], R.drawable.ic_no_ads_24));
            proFeatures.add(new ProFeature(featuresStr[2], featuresStr[3], R.drawable.ic_batch_processing_24));
            proFeatures.add(new ProFeature(featuresStr[4], featuresStr[5], R.drawable.ic_advance_formats_and_codec_24));
            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7], R.drawable.ic_audio_sample_rate_24));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9], R.drawable.ic_audio_chennel_24));
        }
        return proFeatures;
    }

    /**
     * Reads indices 0 through 17, so at least 18 entries are needed. The result has 9 items: one
     * video-format list with forProfile true, two audio lists (true, then false), then six plain
     * entries.
     */
    public static ArrayList<ProFeature> getAvmProFeatures(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.avm_pro_features);
        if (featuresStr != null) {
            //--- Video ----//
            proFeatures.add(createVideoFormats(true, featuresStr[0], featuresStr[1]));

            //--- Audio ----//
            proFeatures.add(createAudioFormats(true, featuresStr[2], featuresStr[3]));
            proFeatures.add(createAudioFormats(false, featuresStr[4], featuresStr[5]));

            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7]));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9]));
            proFeatures.add(new ProFeature(featuresStr[10], featuresStr[11]));
            proFeatures.add(new ProFeature(featuresStr[12], featuresStr[13]));
            proFeatures.add(new ProFeature(featuresStr[14], featuresStr[15]));
            proFeatures.add(new ProFeature(featuresStr[16], featuresStr[17]));
        }
        return proFeatures;
    }

    /**
     * Reads indices 0..9, so the array needs at least 10 entries.
     */
    public static ArrayList<ProFeature> getAvmProFeaturesV2(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.avm_pro_features_v2);
        if (featuresStr != null) {
            // Same icon sequence and index layout as getProFeaturesV2, but the text comes from a
            // different array.
            proFeatures.add(new ProFeature(featuresStr[0], featuresStr[1], R.drawable.ic_no_ads_24));
            proFeatures.add(new ProFeature(featuresStr[2], featuresStr[3], R.drawable.ic_batch_processing_24));
            proFeatures.add(new ProFeature(featuresStr[4], featuresStr[5], R.drawable.ic_advance_formats_and_codec_24));
            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7], R.drawable.ic_audio_sample_rate_24));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9], R.drawable.ic_audio_chennel_24));
        }
        return proFeatures;
    }

    /**
     * Needs at least 22 entries, indices 0 through 21. Of the 11 items, position 0 is the
     * video-format list with forProfile false and position 5, built from indices 10 and 11, is the
     * codec list. The rest are plain entries, so moving strings in the array shifts which text
     * gets a format grid.
     */
    public static ArrayList<ProFeature> getVconProFeatures(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.vCon_pro_features);
        if (featuresStr != null) {
            //--- Video Format ----//
            proFeatures.add(createVideoFormats(false, featuresStr[0], featuresStr[1]));
            proFeatures.add(new ProFeature(featuresStr[2], featuresStr[3]));
            proFeatures.add(new ProFeature(featuresStr[4], featuresStr[5]));
            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7]));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9]));
            proFeatures.add(createVideoCodecs(featuresStr[10], featuresStr[11]));
            proFeatures.add(new ProFeature(featuresStr[12], featuresStr[13]));
            proFeatures.add(new ProFeature(featuresStr[14], featuresStr[15]));
            proFeatures.add(new ProFeature(featuresStr[16], featuresStr[17]));
            proFeatures.add(new ProFeature(featuresStr[18], featuresStr[19]));
            proFeatures.add(new ProFeature(featuresStr[20], featuresStr[21]));
        }
        return proFeatures;
    }

    /**
     * Needs at least 18 entries and yields 9 items, each with an icon. The pairs and icons must
     * stay in the same order, just as in the other V2 getters.
     */
    public static ArrayList<ProFeature> getVconProFeaturesV2(Context context) {
        ArrayList<ProFeature> proFeatures = new ArrayList<>();
        String[] featuresStr = context.getResources().getStringArray(R.array.vCon_pro_features_v2);
        if (featuresStr != null) {

            proFeatures.add(new ProFeature(featuresStr[0], featuresStr[1], R.drawable.ic_no_ads_24));
            proFeatures.add(new ProFeature(featuresStr[2], featuresStr[3], R.drawable.ic_batch_processing_24));
            proFeatures.add(new ProFeature(featuresStr[4], featuresStr[5], R.drawable.ic_high_quality_compression_24));
            proFeatures.add(new ProFeature(featuresStr[6], featuresStr[7], R.drawable.ic_advance_formats_and_codec_24));
            proFeatures.add(new ProFeature(featuresStr[8], featuresStr[9], R.drawable.ic_custom_resulation_24));
            proFeatures.add(new ProFeature(featuresStr[10], featuresStr[11], R.drawable.ic_andvance_frame_rate_24));
            proFeatures.add(new ProFeature(featuresStr[12], featuresStr[13], R.drawable.ic_subitle_24));
            proFeatures.add(new ProFeature(featuresStr[14], featuresStr[15], R.drawable.ic_music_24));
            proFeatures.add(new ProFeature(featuresStr[16], featuresStr[17], R.drawable.ic_flip_video_24));
        }
        return proFeatures;
    }
}
