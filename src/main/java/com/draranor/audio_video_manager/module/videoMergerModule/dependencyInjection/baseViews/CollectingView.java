package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CollectingView extends ViewHolder {
    private Set items = new HashSet<>();


    /**
     * Callers cannot modify the returned set, but it reflects later changes.
     */
    protected final Set getItems() {
        return Collections.unmodifiableSet(items);
    }

    /**
     * Items equal to one already held are kept only once.
     */
    public void addItem(Object item) {
        items.add(item);
    }

    public void removeItem(Object item) {
        items.remove(item);
    }
}
