package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test media made with ffmpeg's lavfi sources, ffprobe read-back, and waiting for callbacks that
 * the ffmpeg runner posts to the (paused) main looper.
 */
public final class FfmpegClips {

    private FfmpegClips() {
    }

    /** Runs ffmpeg with the given arguments and the output file last; fails the test on error. */
    public static File make(File out, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        assertEquals("ffmpeg " + cmd, 0, run(cmd).exit);
        return out;
    }

    /** A 2 s 320x240 h264 + aac clip. */
    public static File videoClip(File out, String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList(
                "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"));
        args.addAll(Arrays.asList(extra));
        return make(out, args.toArray(new String[0]));
    }

    /** A sine tone of the given length in seconds. */
    public static File audioClip(File out, int seconds) {
        return make(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
    }

    /** One ffprobe value, e.g. probe(f, "a:0", "stream=codec_name"). */
    public static String probe(File file, String streams, String entries) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (streams != null)
            cmd.addAll(Arrays.asList("-select_streams", streams));
        cmd.addAll(Arrays.asList("-show_entries", entries, "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
        return run(cmd).text.trim();
    }

    public static double duration(File file) {
        return Double.parseDouble(probe(file, null, "format=duration"));
    }

    /** Mean volume in dB of the audio from the given second on, for the given seconds. */
    public static double meanVolume(File file, double from, double seconds) {
        String text = run(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-ss", String.valueOf(from), "-t",
                String.valueOf(seconds), "-i", file.getAbsolutePath(), "-af", "volumedetect", "-f", "null", "-")).text;
        int at = text.indexOf("mean_volume:");
        return Double.parseDouble(text.substring(at + 12, text.indexOf("dB", at)).trim());
    }

    /** Lets the main looper run until done holds; fails after timeoutMs. */
    public static void await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for ffmpeg");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps what the ffmpeg runner reported. */
    public static class Recorder extends ExecuteBinaryResponseHandler {
        public final AtomicInteger successes = new AtomicInteger();
        public final AtomicInteger failures = new AtomicInteger();
        public volatile String lastText;

        @Override
        public void onSuccess(String message) {
            lastText = message;
            successes.incrementAndGet();
        }

        @Override
        public void onFailure(String message) {
            lastText = message;
            failures.incrementAndGet();
        }

        public int finished() {
            return successes.get() + failures.get();
        }
    }

    private static Result run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Result(p.waitFor(), text);
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Result {
        final int exit;
        final String text;

        Result(int exit, String text) {
            this.exit = exit;
            this.text = text;
        }
    }
}
