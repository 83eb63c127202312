/*
 * Extends ViewHolder with a hash set of items that subclasses read through a read-only view.
 * Adding an equal item twice leaves only one entry.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CollectingView<T> extends ViewHolder {
    private Set<T> items = new HashSet<>();


    protected final Set<T> getItems() {
        return Collections.unmodifiableSet(items);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void removeItem(T item) {
        items.remove(item);
    }
}
