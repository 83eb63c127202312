/*
 * Observable purchase tier shared through one LiveData instance that starts as FREE; observers are
 * notified on each change.
 */
package com.draranor.audio_video_manager._enum;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * The user's purchase state, observable. Starts FREE; billing sets it.
 */
public class User extends MutableLiveData<User.Type> {

    public static final User instance = new User();

    private User() {
        super(Type.FREE);
    }

    public Type getType() {
        Type type = getValue();
        return type == null ? Type.FREE : type;
    }

    public void setType(Type type) {
        // setValue is main-thread only; postValue from other threads applies later, so getType may
        // briefly return the old tier.
        if (Looper.myLooper() == Looper.getMainLooper())
            setValue(type);
        else
            postValue(type);
    }

    public enum Type {
        FREE, SUBSCRIBED, AD_FREE
    }
}
