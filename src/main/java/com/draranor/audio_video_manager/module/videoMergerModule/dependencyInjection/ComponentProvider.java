/*
 * Lazily builds one MergerInput, one MergerOutput and one ComponentFactory per provider instance,
 * then returns that same cached object on each later getter call.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection;

import com.draranor.audio_video_manager.module.media.component.ComponentFactory;
import com.draranor.audio_video_manager.module.media.component.MergerInput;
import com.draranor.audio_video_manager.module.media.component.MergerOutput;

public class ComponentProvider {

    MergerInput repository;
    MergerOutput navigator;
    ComponentFactory component;

    public MergerInput getRepository() {
        if (repository == null) {
            repository = new MergerInput();
        }
        return repository;
    }

    public MergerOutput getNavigator() {
        if (navigator == null) {
            navigator = new MergerOutput();
        }
        return navigator;
    }

    public ComponentFactory getComponent() {
        if (component == null) {
            // The getters are used here instead of the fields, so the factory gets the same cached
            // input and output, creating them first if needed.
            component = new ComponentFactory(getRepository(), getNavigator());
        }
        return component;
    }
}
