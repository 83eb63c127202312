/*
 * Stores media tag values in a string map seeded with empty strings for the four fixed keys Title,
 * Artist, Genre and Album. toString and keyAt walk only that fixed list, while copy walks the map,
 * so extra keys such as Language survive a copy but are never printed.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Metadata2 implements Serializable {
    @SerializedName(
            "KEY_TITLE"
    )
    public static final String TITLE = "Title";
    @SerializedName(
            "KEY_AUTHOR"
    )
    public static final String ARTIST = "Artist";
    @SerializedName(
            "KEY_GENRE"
    )
    public static final String GENRE = "Genre";
    @SerializedName(
            "KEY_ALBUM"
    )
    public static final String ALBUM = "Album";
    @SerializedName(
            "KEY_LANGUAGE"
    )
    public static final String LANGUAGE = "Language";

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing keys through getKeys throws
     * UnsupportedOperationException.
     */
    @SerializedName("metadataItems")
    private final List<String> keys = Arrays.asList(
            TITLE,
            ARTIST,
            GENRE,
            ALBUM
    );

    @SerializedName("metadataValues")
    private final HashMap<String, String> values = new HashMap<>();


    public Metadata2() {
        initDefaults();
    }

    /**
     * Values start as "" rather than absent, so getValue returns "" for a fixed key until it is
     * set, and null for an unknown key.
     */
    private void initDefaults() {
        for (String key : keys) {
            putValue(key, "");
        }
    }

    public Metadata2 copy() {
        Metadata2 newCopyMetadata = new Metadata2();
        // Walks every key held in the map, including any not in the fixed key list.
        for (String key : getValues().keySet()) {
            newCopyMetadata.putValue(key, getValue(key));
        }
        return newCopyMetadata;
    }

    public String keyAt(int i) {
        return this.keys.get(i);
    }

    public List<String> getKeys() {
        return this.keys;
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public HashMap<String, String> getValues() {
        return this.values;
    }

    public String getValue(String build) {
        return this.values.get(build);
    }

    public void putValue(String key, String value) {
        this.values.put(key, value);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{ ");
        // With no values set, this yields "{ Title=, Artist=, Genre=, Album=,  }".
        for (int i = 0; i < this.keys.size(); i++) {
            String key = this.keyAt(i);
            b.append(key).append("=").append(this.getValue(key)).append(", ");
        }
        b.append(" }");
        return b.toString();
    }

}
