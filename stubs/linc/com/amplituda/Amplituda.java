// Stand-in for linc.com.amplituda.Amplituda, a waveform library that is not served by Maven Central and decodes
// with bundled native ffmpeg: decodes the first audio stream through Debian's `ffmpeg` into 16 kHz mono 16-bit
// PCM and computes one amplitude (the root mean square of the samples it covers) per requested bar.
// Processing runs on the calling thread and blocks until the amplitudes are known.
package linc.com.amplituda;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import linc.com.amplituda.f.a;

public class Amplituda {

    private static final String TAG = "Amplituda";
    private static final int SAMPLE_RATE = 16000;
    /** Most blocks kept while decoding; above it neighbouring blocks are summed in pairs. */
    private static final int MAX_BLOCKS = 1 << 18;
    private static final Pattern DURATION = Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final Context context;
    private int logPriority = Log.DEBUG;
    private boolean logEnabled = false;
    private volatile Process process;
    private volatile boolean cancelled;

    public Amplituda(Context context) {
        this.context = context;
    }

    public Amplituda setLogConfig(int priority, boolean enable) {
        this.logPriority = priority;
        this.logEnabled = enable;
        return this;
    }

    /** Amplitudes of a raw resource, at most barCount of them. */
    public b<Integer> processAudio(int resourceId, int barCount, AmplitudaProgressListener listener) {
        File copy = new File(context.getCacheDir(), "amplituda_" + resourceId);
        try (InputStream in = context.getResources().openRawResource(resourceId);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            List<a> errors = new ArrayList<>();
            errors.add(new a("Could not read resource " + resourceId, e));
            return new b<>(new AmplitudaResult<>(new int[0], 0), errors);
        }
        try {
            return decode(copy.getAbsolutePath(), barCount, listener);
        } finally {
            copy.delete();
        }
    }

    /** Amplitudes of an audio file (any input ffmpeg opens), at most barCount of them. */
    public b<String> processAudio(Context context, String pathOrUrl, int barCount, AmplitudaProgressListener listener) {
        return decode(pathOrUrl, barCount, listener);
    }

    /** Stops a running decode; its result then carries an exception. */
    public void cancelProcessing() {
        cancelled = true;
        Process running = process;
        if (running != null) {
            running.destroyForcibly();
        }
    }

    private <T> b<T> decode(String input, int barCount, AmplitudaProgressListener listener) {
        List<a> errors = new ArrayList<>();
        List<String> command = Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-i", input,
                "-map", "0:a:0", "-vn", "-ac", "1", "-ar", String.valueOf(SAMPLE_RATE),
                "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1");
        log("Decoding " + input);

        Blocks blocks = new Blocks();
        StringBuilder console = new StringBuilder();
        AtomicLong durationMillis = new AtomicLong();
        int exitCode = -1;
        try {
            if (cancelled) {
                throw new IOException("Processing cancelled");
            }
            Process started = new ProcessBuilder(command).start();
            process = started;
            if (cancelled) {
                started.destroyForcibly();
            }
            Thread consoleReader = new Thread(() -> readConsole(started, console, durationMillis), "AmplitudaConsole");
            consoleReader.start();

            int lastPercent = -1;
            try (InputStream pcm = new BufferedInputStream(started.getInputStream())) {
                byte[] buffer = new byte[32 * 1024];
                int carry = -1;
                int read;
                while ((read = pcm.read(buffer)) != -1) {
                    int i = 0;
                    if (carry >= 0 && read > 0) {
                        blocks.add(sample(carry, buffer[0]));
                        carry = -1;
                        i = 1;
                    }
                    for (; i + 1 < read; i += 2) {
                        blocks.add(sample(buffer[i], buffer[i + 1]));
                    }
                    if (i < read) {
                        carry = buffer[i] & 0xff;
                    }
                    long total = durationMillis.get();
                    if (listener != null && total > 0) {
                        int percent = (int) Math.min(99, blocks.samples * 1000L / SAMPLE_RATE * 100 / total);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(ProgressOperation.DECODING, percent);
                        }
                    }
                }
            }
            exitCode = started.waitFor();
            consoleReader.join();
        } catch (IOException e) {
            errors.add(new a(cancelled ? "Processing cancelled" : "Could not run ffmpeg: " + e.getMessage(), e));
        } catch (InterruptedException e) {
            errors.add(new a("Processing interrupted", e));
        } finally {
            process = null;
        }

        if (errors.isEmpty()) {
            if (cancelled) {
                errors.add(new a("Processing cancelled"));
            } else if (exitCode != 0) {
                String text;
                synchronized (console) {
                    text = console.toString();
                }
                errors.add(new a("ffmpeg failed with exit code " + exitCode + ":\n" + lastLines(text, 5)));
            } else if (blocks.samples == 0) {
                errors.add(new a("No audio samples decoded from " + input));
            }
        }
        if (!errors.isEmpty()) {
            for (a error : errors) {
                log(error.getMessage());
            }
            return new b<>(new AmplitudaResult<>(new int[0], 0), errors);
        }

        int[] amplitudes = blocks.amplitudes(barCount);
        if (listener != null) {
            listener.onProgress(ProgressOperation.DECODING, 100);
        }
        long duration = blocks.samples * 1000L / SAMPLE_RATE;
        log("Decoded " + blocks.samples + " samples (" + duration + " ms) into " + amplitudes.length + " amplitudes");
        return new b<>(new AmplitudaResult<>(amplitudes, duration), errors);
    }

    /** A signed 16-bit little-endian sample from its two bytes. */
    private static int sample(int low, int high) {
        return (short) ((low & 0xff) | (high << 8));
    }

    /** Keeps ffmpeg's console text and takes the input's duration from its "Duration:" line. */
    private static void readConsole(Process process, StringBuilder console, AtomicLong durationMillis) {
        try (Reader reader = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                synchronized (console) {
                    console.append(buffer, 0, read);
                    if (durationMillis.get() == 0) {
                        Matcher matcher = DURATION.matcher(console);
                        if (matcher.find()) {
                            durationMillis.set(Long.parseLong(matcher.group(1)) * 3600000L
                                    + Long.parseLong(matcher.group(2)) * 60000L
                                    + Math.round(Double.parseDouble(matcher.group(3)) * 1000.0));
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String lastLines(String text, int count) {
        String[] lines = text.replace('\r', '\n').split("\n");
        StringBuilder builder = new StringBuilder();
        for (int i = Math.max(0, lines.length - count); i < lines.length; i++) {
            builder.append(lines[i]).append('\n');
        }
        return builder.toString().trim();
    }

    private void log(String message) {
        if (logEnabled) {
            Log.println(logPriority, TAG, message);
        }
    }

    /**
     * Sums of squared samples over blocks of blockSize samples. When MAX_BLOCKS blocks are full, neighbouring
     * blocks are summed in pairs and blockSize doubles, so memory stays bounded for long inputs.
     */
    private static final class Blocks {
        final double[] sums = new double[MAX_BLOCKS];
        int count = 0;
        int blockSize = 1;
        double open = 0;
        int openSamples = 0;
        long samples = 0;

        void add(int sample) {
            open += (double) sample * sample;
            openSamples++;
            samples++;
            if (openSamples == blockSize) {
                if (count == MAX_BLOCKS) {
                    mergePairs();
                } else {
                    sums[count++] = open;
                    open = 0;
                    openSamples = 0;
                }
            }
        }

        private void mergePairs() {
            int merged = count / 2;
            for (int i = 0; i < merged; i++) {
                sums[i] = sums[2 * i] + sums[2 * i + 1];
            }
            count = merged;
            blockSize *= 2;
        }

        /** One root mean square per bar over equal shares of the blocks; fewer bars when there are fewer blocks. */
        int[] amplitudes(int barCount) {
            int lastBlockSamples = blockSize;
            if (openSamples > 0) {
                if (count == MAX_BLOCKS) {
                    mergePairs();
                }
                sums[count++] = open;
                lastBlockSamples = openSamples;
                open = 0;
                openSamples = 0;
            }
            int bars = Math.max(0, Math.min(barCount, count));
            int[] amplitudes = new int[bars];
            for (int bar = 0; bar < bars; bar++) {
                int from = (int) ((long) bar * count / bars);
                int to = (int) ((long) (bar + 1) * count / bars);
                double sum = 0;
                for (int block = from; block < to; block++) {
                    sum += sums[block];
                }
                long covered = (long) (to - from) * blockSize;
                if (to == count) {
                    covered -= blockSize - lastBlockSamples;
                }
                amplitudes[bar] = covered > 0 ? (int) Math.round(Math.sqrt(sum / covered)) : 0;
            }
            return amplitudes;
        }
    }
}
