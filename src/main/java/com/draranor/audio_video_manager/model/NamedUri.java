/*
 * Pairs a name with an Android Uri under fixed JSON keys; the no-argument constructor leaves both
 * null.
 */
package com.draranor.audio_video_manager.model;

import android.net.Uri;
import com.google.gson.annotations.SerializedName;

public class NamedUri {

  @SerializedName("name")
  String name;

  @SerializedName("uri")
  Uri uri;

  public NamedUri() {
  }

  public NamedUri(String name, Uri uri) {
    this.name = name;
    this.uri = uri;
  }

  public String getName() {
    return name;
  }

  public Uri getUri() {
    return uri;
  }
}
