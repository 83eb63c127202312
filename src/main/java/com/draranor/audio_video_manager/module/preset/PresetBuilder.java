/*
 * Turns preset templates into ConversionTask objects, copying each template and overriding some of
 * its settings by type. buildPresets replaces the public presets list with a new one of the same
 * length and order as the input. Every task gets the template's source and the flags true and
 * false.
 */
package com.draranor.audio_video_manager.module.preset;

import java.util.ArrayList;
import java.util.List;

public class PresetBuilder {
    public List<ConversionTask> presets;

    public PresetBuilder() {
        presets = new ArrayList<>();
    }

    public void buildPresets(List<MediaTask> presetTemplates) {
        presets = new ArrayList<>(presetTemplates.size());

        for (MediaTask p : presetTemplates) {
            ConversionTask newTask;
            if (p instanceof VideoPreset) {
                VideoPreset newPreset = new VideoPreset((VideoPreset) p);
                // Video copies get fixed values: 1280x720, bitrate 5000 * 1000 = 5,000,000 and
                // frame rate 5. Audio copies get bitrate 128000. Any other template is wrapped in
                // a plain MediaTask copy.
                newPreset.width = 1280;
                newPreset.height = 720;
                newPreset.bitRate = 5000 * 1000;
                newPreset.frameRate = 5;
                newTask = new VideoTask(p.source, true, false, newPreset);
            }
            else if (p instanceof AudioPreset) {
                AudioPreset newPreset = new AudioPreset((AudioPreset) p);
                newPreset.bitRate = 128000;
                newTask = new AudioTask(p.source, true, false, newPreset);
            }
            else {
                newTask = new ConversionTask(p.source, true, false, new MediaTask(p));
            }
            presets.add(newTask);

        }
    }
}
