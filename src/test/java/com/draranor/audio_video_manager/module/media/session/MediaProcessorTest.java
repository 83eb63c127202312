/*
 * Creates real media files with FfmpegClips: a plain video, a copy of it tagged rotate=270, and a
 * 3-second tone. The last two are given to MediaProcessor in that order, and the test waits until
 * the listener's onComplete delivers the results. Only onComplete is recorded; the other callbacks
 * are left empty. The results must come back in input order, with duration, size, rotation and
 * stream counts for the video and sample rate and channels for the tone.
 */
package com.draranor.audio_video_manager.module.media.session;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The merge screens' probe of their inputs (FFmpegRunner, MediaInfoParser, MediaInfoBuilder), as
 * AudioMergeActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probesEachInputInOrder() throws Exception {
        File plain = FfmpegClips.videoClip(tmp.newFile("plain.mp4"));
        // ffmpeg 5.1 writes this tag as "rotation of -90.00 degrees", a phone's portrait clip.
        File rotated = FfmpegClips.make(tmp.newFile("rotated.mp4"), "-i", plain.getAbsolutePath(), "-c", "copy",
                "-metadata:s:v", "rotate=270");
        File tone = FfmpegClips.audioClip(tmp.newFile("tone.wav"), 3);

        List<InputItem> items = new ArrayList<>();
        for (File f : new File[]{rotated, tone})
            items.add(new InputItem(f.getAbsolutePath(), Uri.fromFile(f).toString(), 0L));
        // Filled from the listener; the wait below polls it until it is non-empty.
        List<List<AudioInfo>> done = new ArrayList<>();
        MediaProcessor processor = new MediaProcessor(RuntimeEnvironment.getApplication(), FFmpegKitUseCase.getInstance());
        processor.setInputs(items);
        processor.setListener(new MediaProcessor.ProgressListener() {
            @Override
            public void onProgress(int index, int total) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(List<AudioInfo> results) {
                done.add(results);
            }

            @Override
            public void onCanceled() {
            }
        });
        processor.start();
        // Fails the test if onComplete has not arrived within 30 seconds.
        FfmpegClips.await(() -> !done.isEmpty(), 30000);

        List<AudioInfo> infos = done.get(0);
        assertEquals(2, infos.size());
        AudioInfo video = infos.get(0);
        assertEquals(rotated.getAbsolutePath(), video.getPath());
        // Duration is in milliseconds, accepted within 100 of the 2-second clip.
        assertEquals(2000, video.getDuration(), 100);
        assertEquals(320, video.getWidth());
        assertEquals(240, video.getHeight());
        // The clip tagged rotate=270 must be reported with a rotation of 90.
        assertEquals(90, video.getRotation());
        assertEquals(1, video.getVideoStreams().size());
        assertEquals(1, video.getAudioStreams().size());
        AudioInfo audio = infos.get(1);
        assertEquals(3000, audio.getDuration(), 100);
        assertEquals(44100, audio.getSampleRate());
        // The tone clip is mono at 44100 Hz with no video stream.
        assertEquals(1, audio.getChannels());
        assertEquals(0, audio.getVideoStreams().size());
    }
}
