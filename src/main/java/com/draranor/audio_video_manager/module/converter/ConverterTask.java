/*
 * Runs one VideoConverter's convert call on an AsyncTask background thread. Any Throwable it
 * throws is caught and reported to logcat and Crashlytics rather than allowed to escape.
 * Cancelling goes through the converter's own cancel, not the AsyncTask cancellation flag.
 */
package com.draranor.audio_video_manager.module.converter;

import android.media.MediaCodec;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ConverterTask extends AsyncTask<Void, Void, Void> {

    private final VideoConverter converter;

    public ConverterTask(VideoConverter converter) {
        this.converter = converter;
    }

    public void cancel() {
        if (converter != null) {
            converter.cancel();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Log.d("MediaApiConverterTask", "doInBackground: " + converter);
            converter.convert();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e("MediaApiConverterTask", "doInBackground: ", throwable);
            FirebaseCrashlytics.getInstance().log("videoConverterWithMediaApi: " + converter.toString());
            // Codec failures carry extra diagnostic text, which is logged before the exception
            // itself is recorded.
            if (throwable instanceof MediaCodec.CodecException) {
                FirebaseCrashlytics.getInstance().log(
                        ((MediaCodec.CodecException) throwable).getDiagnosticInfo());
            }
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
        return null;
    }
}
