// Stand-in for com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase, the app's wrapper around the native ffmpeg-kit
// library (which can't run on the JVM): runs Debian's `ffmpeg` binary with the argument list the app builds,
// one command at a time from a queue on a worker thread. Callbacks go to the main looper, in the order
// onStart, onProgress("<ms> <bytes>")*, onSuccess(console text) on exit code 0 or onFailure(console text)
// otherwise, then onFinish.
package com.arthenica.ffmpegkit.usecase;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKitUseCase {

    private static final String FFMPEG = "ffmpeg";
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+(?:\\.\\d+)?)\\s*([kKmMgG]?i?B)?");

    private static FFmpegKitUseCase instance;

    private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    private final Object lock = new Object();
    private Thread worker;
    private Job currentJob;
    private Process currentProcess;
    /** Raised by each cancel; a job queued before the latest cancel doesn't run. */
    private int generation = 0;
    private final StringBuilder currentLog = new StringBuilder();

    private FFmpegKitUseCase() {
    }

    public static synchronized FFmpegKitUseCase getInstance() {
        if (instance == null) {
            instance = new FFmpegKitUseCase();
        }
        return instance;
    }

    /** Queues the command; arguments are ffmpeg's options without the program name. */
    public void execute(String[] arguments, ExecuteBinaryResponseHandler handler) {
        synchronized (lock) {
            if (worker == null) {
                worker = new Thread(this::runQueue, "FFmpegKitUseCase");
                worker.setDaemon(true);
                worker.start();
            }
            queue.add(new Job(arguments.clone(), handler, generation));
        }
    }

    /**
     * Kills the running ffmpeg (its handler then gets onFailure and onFinish) and drops the commands still
     * waiting in the queue.
     */
    public void cancelTask() {
        synchronized (lock) {
            generation++;
            queue.clear();
            if (currentJob != null) {
                currentJob.cancelled = true;
            }
            if (currentProcess != null) {
                currentProcess.destroyForcibly();
            }
        }
    }

    /** The console output of the running command so far, or of the last one. */
    public String getCurrentLogMessage() {
        synchronized (currentLog) {
            return currentLog.toString();
        }
    }

    public boolean isFFmpegRunning() {
        synchronized (lock) {
            return currentJob != null;
        }
    }

    /** Commands waiting behind the running one. */
    public int getQueueSize() {
        return queue.size();
    }

    private void runQueue() {
        while (true) {
            Job job;
            try {
                job = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (lock) {
                currentJob = job;
                // Taken from the queue just before a cancel: it counts as the running command.
                if (job.generation != generation) {
                    job.cancelled = true;
                }
            }
            try {
                run(job);
            } finally {
                synchronized (lock) {
                    currentJob = null;
                    currentProcess = null;
                }
            }
        }
    }

    private void run(Job job) {
        synchronized (currentLog) {
            currentLog.setLength(0);
        }
        post(job, ExecuteBinaryResponseHandler::onStart);

        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.add("-nostdin");
        command.addAll(Arrays.asList(job.arguments));

        int exitCode;
        try {
            Process process;
            synchronized (lock) {
                if (job.cancelled) {
                    throw new IOException("Cancelled before start");
                }
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                currentProcess = process;
            }
            readConsole(process, job);
            exitCode = process.waitFor();
        } catch (IOException e) {
            appendLine(e.toString());
            exitCode = -1;
        } catch (InterruptedException e) {
            appendLine(e.toString());
            exitCode = -1;
        }
        boolean success = exitCode == 0 && !job.cancelled;
        FFmpegKitConfig.completeWrites(job.arguments, success);

        String output = getCurrentLogMessage();
        post(job, handler -> {
            if (success) {
                handler.onSuccess(output);
            } else {
                handler.onFailure(output);
            }
            handler.onFinish();
        });
    }

    /** Reads the merged stdout/stderr, splitting on '\r' (ffmpeg's stats lines) and '\n'. */
    private void readConsole(Process process, Job job) throws IOException {
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            char[] buffer = new char[8192];
            boolean afterCr = false;
            int read;
            while ((read = reader.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    char c = buffer[i];
                    if (c == '\r' || c == '\n') {
                        if (!(c == '\n' && afterCr)) {
                            onLine(line.toString(), job);
                            line.setLength(0);
                        }
                        afterCr = c == '\r';
                    } else {
                        line.append(c);
                        afterCr = false;
                    }
                }
            }
            if (line.length() > 0) {
                onLine(line.toString(), job);
            }
        }
    }

    private void onLine(String line, Job job) {
        appendLine(line);
        String progress = parseProgress(line);
        if (progress != null) {
            post(job, handler -> handler.onProgress(progress));
        }
    }

    private void appendLine(String line) {
        synchronized (currentLog) {
            currentLog.append(line).append('\n');
        }
    }

    /** "<ms> <bytes>" from a stats line such as "size=     256kB time=00:00:05.12 bitrate=...", else null. */
    private static String parseProgress(String line) {
        Matcher time = TIME.matcher(line);
        if (!time.find()) {
            return null;
        }
        long millis = 0;
        if (time.group(1).isEmpty()) {
            millis = Long.parseLong(time.group(2)) * 3600000L
                    + Long.parseLong(time.group(3)) * 60000L
                    + Math.round(Double.parseDouble(time.group(4)) * 1000.0);
        }
        long bytes = 0;
        Matcher size = SIZE.matcher(line);
        if (size.find()) {
            double value = Double.parseDouble(size.group(1));
            String unit = size.group(2) == null ? "" : size.group(2).toLowerCase(Locale.US);
            if (unit.startsWith("k")) {
                value *= 1024;
            } else if (unit.startsWith("m")) {
                value *= 1024 * 1024;
            } else if (unit.startsWith("g")) {
                value *= 1024 * 1024 * 1024;
            }
            bytes = (long) value;
        }
        return millis + " " + bytes;
    }

    private void post(Job job, Callback callback) {
        if (job.handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.call(job.handler));
    }

    private interface Callback {
        void call(ExecuteBinaryResponseHandler handler);
    }

    private static final class Job {
        final String[] arguments;
        final ExecuteBinaryResponseHandler handler;
        final int generation;
        volatile boolean cancelled;

        Job(String[] arguments, ExecuteBinaryResponseHandler handler, int generation) {
            this.arguments = arguments;
            this.handler = handler;
            this.generation = generation;
        }
    }
}
