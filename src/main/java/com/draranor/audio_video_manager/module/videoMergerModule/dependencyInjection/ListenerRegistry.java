/*
 * Base class that holds a set of listeners of type LISTENER_CLASS. Callers add or remove
 * listeners, and subclasses read them through getListeners.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ListenerRegistry<LISTENER_CLASS> {
    // Concurrent set so listeners can be added or removed while being iterated
    private final Set<LISTENER_CLASS> listeners = Collections.
            newSetFromMap(new ConcurrentHashMap<>(1));

    protected final Set<LISTENER_CLASS> getListeners() {
        // Returns a read-only view of the live set, so later adds and removes show through it.
        // Adding the same listener twice keeps only one entry.
        return Collections.unmodifiableSet(listeners);
    }

    public final void addListener(LISTENER_CLASS listener) {
        listeners.add(listener);
    }

    public final void removeListener(LISTENER_CLASS listener) {
        listeners.remove(listener);
    }
}
