/*
 * Describes one checkable list entry that carries display text, a codec and codec hint, language,
 * title, subtitle character encoding, an optional resolution and icon, flags for pro, beta,
 * external and editable entries, and a selection type. The overloaded constructors set the common
 * fields and leave the others at their declared defaults, and setters fill in the rest afterwards.
 * clone produces a field-by-field copy. Several JSON keys differ from the field names, so the
 * annotations, not the fields, define the stored format.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager._enum.Resolution;
import java.io.Serializable;

public class StreamItem implements Serializable {
    @SerializedName("title")
    String title;

    @SerializedName("language")
    String language;

    @SerializedName("name")
    String name;

    /**
     * Defaults to "" rather than null, so the one-argument and name-plus-pro constructors still
     * leave a non-null type.
     */
    @SerializedName("type")
    String type = "";

    @SerializedName("checked")
    boolean checked = false;

    /**
     * Its JSON key is the lowercase "extratext", so renaming the field is harmless but changing
     * the annotation alters the stored format.
     */
    @SerializedName("extratext")
    String extraText = null;

    /**
     * Starts true, and no constructor changes it.
     */
    @SerializedName("selectable")
    boolean selectable = true;

    @SerializedName("appendText")
    String appendText = "";

    @SerializedName("codec")
    String codec;

    @SerializedName("videoCodecHint")
    String videoCodecHint = "";

    @SerializedName("itemHint")
    String itemHint;

    /**
     * Serialized as "isPro" while the field is named pro; likewise beta, external and hasImageIcon
     * map to "isBeta", "isExternal" and "haveImageIcon".
     */
    @SerializedName("isPro")
    boolean pro = false;

    @SerializedName("isBeta")
    boolean beta = false;

    @SerializedName("isExternal")
    boolean external = false;

    @SerializedName("externalInputPath")
    String externalInputPath;

    @SerializedName("imageIconId")
    int imageIconId;

    @SerializedName("haveImageIcon")
    boolean hasImageIcon = false;

    /**
     * Every constructor except the one taking a StreamOperationType keeps TYPE_DEFAULT_STREAM.
     */
    @SerializedName("selectionType")
    ProcessingInfo.StreamOperationType selectionType = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;

    @SerializedName("canEdit")
    boolean canEdit = false;

    @SerializedName("subCharEnc")
    private String subCharEnc = "";

    @SerializedName("resolution")
    private Resolution resolution;

    public StreamItem(String name) {
        this.name = name;
    }

    public StreamItem(String name, String type, boolean checked) {
        this.name = name;
        this.type = type;
        this.checked = checked;
    }

    /**
     * Leaves name null, so code reading getName must expect null for entries built from a
     * resolution.
     */
    public StreamItem(Resolution resolution, String type, boolean checked) {
        this.resolution = resolution;
        this.type = type;
        this.checked = checked;
    }

    public StreamItem(String name, String type, String extraText, boolean checked) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extraText;
    }

    /**
     * The videoCodecHint passed here replaces the "" default, so a null argument leaves the hint
     * null.
     */
    public StreamItem(String name, String type, String extraText, boolean checked, String videoCodecHint) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extraText;
        this.videoCodecHint = videoCodecHint;
    }

    public StreamItem(String name, String type, String extraText, boolean checked, String videoCodecHint, String itemHint) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extraText;
        this.videoCodecHint = videoCodecHint;
        this.itemHint = itemHint;
    }

    public StreamItem(String name, String type, boolean checked, boolean pro) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.pro = pro;
    }

    public StreamItem(String name, boolean pro) {
        this.name = name;
        this.pro = pro;
    }

    public StreamItem(String name, String type, boolean checked, ProcessingInfo.StreamOperationType selectionType) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.selectionType = selectionType;
    }

    // used only to create clone
    private StreamItem() {

    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setExternalInputPath(String externalInputPath) {
        this.externalInputPath = externalInputPath;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setHasImageIcon(boolean hasImageIcon) {
        this.hasImageIcon = hasImageIcon;
    }

    public void setImageIconId(int imageIconId) {
        this.imageIconId = imageIconId;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public void setItemHint(String itemHint) {
        this.itemHint = itemHint;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSubCharEnc(String subCharEnc) {
        this.subCharEnc = subCharEnc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Overrides Object.clone with a covariant return type and never calls super.clone, so the
     * class needs no Cloneable.
     */
    public StreamItem clone() {
        // Builds the copy through the private no-argument constructor and copies all 21 fields by
        // assignment, so references such as strings and the resolution are shared, not duplicated.
        // Any new field must also be copied here, or clones will quietly fall back to its declared
        // default.
        StreamItem clone = new StreamItem();
        clone.name = this.name;
        clone.type = this.type;
        clone.checked = this.checked;
        clone.extraText = this.extraText;
        clone.codec = this.codec;
        clone.selectable = this.selectable;
        clone.appendText = this.appendText;
        clone.videoCodecHint = this.videoCodecHint;
        clone.itemHint = this.itemHint;
        clone.pro = this.pro;
        clone.beta = this.beta;
        clone.external = this.external;
        clone.externalInputPath = this.externalInputPath;
        clone.resolution = this.resolution;
        clone.subCharEnc = this.subCharEnc;
        clone.imageIconId = this.imageIconId;
        clone.hasImageIcon = this.hasImageIcon;
        clone.title = this.title;
        clone.language = this.language;
        clone.canEdit = this.canEdit;
        clone.selectionType = this.selectionType;
        return clone;
    }

    public String getAppendText() {
        return appendText;
    }

    public String getCodec() {
        return codec;
    }

    public String getExternalInputPath() {
        return externalInputPath;
    }

    public String getExtraText() {
        return extraText;
    }

    public int getImageIconId() {
        return imageIconId;
    }

    public boolean isPro() {
        return pro;
    }

    public String getItemHint() {
        return itemHint;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public ProcessingInfo.StreamOperationType getSelectionType() {
        return selectionType;
    }

    public String getSubCharEnc() {
        return subCharEnc;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getVideoCodecHint() {
        return videoCodecHint;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean hasImageIcon() {
        return hasImageIcon;
    }

    /**
     * Reports the flag that defaults to true; clone carries it over.
     */
    public boolean isSelectable() {
        return selectable;
    }

    public void setAppendText(String appendText) {
        this.appendText = appendText;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * Constructors that take a checked argument set this at creation; the others leave it false
     * until this is called.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Constructors leave codec null, so it gets a value only here or by being copied in clone.
     */
    public void setCodec(String codec) {
        this.codec = codec;
    }
}
