/*
 * A MediaTask subtype that carries video output settings: dimensions, bitrate, quality, frame
 * rate, duration and rotation. The copy constructor passes the source to MediaTask's copy
 * constructor, then copies all seven video fields, some of which PresetBuilder then overrides.
 */
package com.draranor.audio_video_manager.module.preset;

public class VideoPreset extends
    MediaTask {
  public int width;

  public int height;

  public int bitRate;

  public int quality;

  public int frameRate;

  public long duration;

  public int rotation;

  public VideoPreset(int name, String template){
    super(name, template);
  }

  public VideoPreset(VideoPreset other){
    super(other);
    this.width = other.width;
    this.height = other.height;
    this.bitRate = other.bitRate;
    this.quality = other.quality;
    this.frameRate = other.frameRate;
    this.duration = other.duration;
    this.rotation = other.rotation;
  }
}
