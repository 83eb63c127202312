/*
 * Runs the MULTI_THREADED_PROCESSOR on audio conversion and video-to-audio extraction jobs, built
 * as the screens build them, and checks the resulting files with ffprobe. Host stands in for the
 * owning context. The factory receives it as context with no response handler, and the job's
 * onAllDone or onResult sets Host's done flag, with onResult also keeping the message. run idles
 * the main looper until that flag is set and returns the message, so null means onResult did not
 * pass a message.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.net.Uri;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.dialogutils.AppConstants;

/**
 * The audio converter's staged job (probe, then direct conversion), started the way
 * AudioConverterActivity builds its ProcessingInfo and the service runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The job reports to its context, as the service does. */
    static class Host extends ContextWrapper implements MediaProcessor.ProcessingListener {
        /**
         * Both fields are volatile so that values set in the callbacks are seen by the polling
         * loop in run.
         */
        volatile boolean done;
        volatile String error;

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onAllDone() {
            done = true;
        }

        @Override
        public void onResult(boolean failed, String message) {
            // onResult stores the message and ends the wait whatever failed says; run returns only
            // the message.
            error = message;
            done = true;
        }

        @Override
        public void onStart2() {
        }

        @Override
        public void onProgress2(float p, String currentDuration, String currentSize) {
        }

        @Override
        public void onStatusChanged(ProcessingStatus status) {
        }

        @Override
        public void onStageReady() {
        }

        @Override
        public void onBeforeFinish() {
        }
    }

    private String run(ProcessingInfo info) {
        Host host = new Host();
        // No response handler is passed, so the outcome is known only through Host.
        Processor processor = new ProcessorsFactory(host, null)
                .create(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
        // Every job gets full volume and no metadata before it starts.
        info.setVolumePercentage("100");
        info.setMetadata(null);
        processor.start(info);
        FfmpegClips.await(() -> host.done, 60000);
        return host.error;
    }

    /** As AudioConverterActivity.startConversion. */
    private String convert(File input, File output, String bitrate, String quality, EncodingType type) {
        // No sample rate, as in the MP3 case.
        return convert(input, output, bitrate, quality, type, null);
    }

    private String convert(File input, File output, String bitrate, String quality, EncodingType type, String sampleRate) {
        return run(new ProcessingInfo(Uri.fromFile(input), input.getAbsolutePath(),
                output.getAbsolutePath(), "out", bitrate, quality, type,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, 3000, sampleRate, 2, null));
    }

    /** As VideoToAudioActivity.startConversion. */
    private String extract(File input, File output, String bitrate, EncodingType type) {
        // The input path is set after construction and the sample rate is cleared, as the
        // extraction screen does.
        ProcessingInfo info = new ProcessingInfo(Uri.fromFile(input), output.getAbsolutePath(), "out", null,
                bitrate, null, type, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO, 2000, null);
        info.setInputFilePath(input.getAbsolutePath());
        info.setSampleRate(null);
        return run(info);
    }

    @Test
    public void convertsAudioToMp3AtChosenBitrateAndToOgg() throws Exception {
        File input = FfmpegClips.audioClip(tmp.newFile("tone.wav"), 3);

        File mp3 = new File(tmp.getRoot(), "out.mp3");
        // MP3 at CBR 192 kbps. The measured bit rate must be within 2000 of 192000, and the length
        // within 0.1 s of 3 s.
        assertNull(convert(input, mp3, "192", null, EncodingType.CBR));
        assertEquals("mp3", FfmpegClips.probe(mp3, "a:0", "stream=codec_name"));
        assertEquals(192000, Integer.parseInt(FfmpegClips.probe(mp3, "a:0", "stream=bit_rate")), 2000);
        assertEquals(3.0, FfmpegClips.duration(mp3), 0.1);

        File ogg = new File(tmp.getRoot(), "out.ogg");
        // Ogg at VBR quality 5 and 22050 Hz. The length is only checked to be present.
        assertNull(convert(input, ogg, null, "5", EncodingType.VBR, "22050"));
        assertEquals("vorbis", FfmpegClips.probe(ogg, "a:0", "stream=codec_name"));
        assertEquals("22050", FfmpegClips.probe(ogg, "a:0", "stream=sample_rate"));
        assertFalse(FfmpegClips.probe(ogg, null, "format=duration").isEmpty());
    }

    @Test
    public void videoToAudioCopiesAMatchingCodecAndEncodesOtherwise() throws Exception {
        File video = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        // mkdirs makes sure tempDir exists for the two-step extraction below.
        new File(AppConstants.tempDir).mkdirs();
        // The source audio bit rate, kept to show that the m4a stream was copied and not
        // re-encoded.
        String sourceRate = FfmpegClips.probe(video, "a:0", "stream=bit_rate");

        // aac into m4a with nothing changed: the stream is copied as it is.
        File m4a = new File(tmp.getRoot(), "copy.m4a");
        assertNull(extract(video, m4a, null, EncodingType.SIMPLE));
        assertEquals("aac", FfmpegClips.probe(m4a, "a:0", "stream=codec_name"));
        assertEquals(sourceRate, FfmpegClips.probe(m4a, "a:0", "stream=bit_rate"));
        // An empty answer for stream v means the m4a holds no video stream.
        assertEquals("", FfmpegClips.probe(m4a, "v", "stream=codec_name"));

        // Another codec: the audio is extracted to a temp file, then converted.
        File mp3 = new File(tmp.getRoot(), "audio.mp3");
        assertNull(extract(video, mp3, "128", EncodingType.CBR));
        assertEquals("mp3", FfmpegClips.probe(mp3, "a:0", "stream=codec_name"));
        // The 2 s source allows 0.15 s either way.
        assertEquals(2.0, FfmpegClips.duration(mp3), 0.15);
    }
}
