/*
 * Abstract Android activity that plays an audio file with ExoPlayer and lets the user mark a range
 * on a Waves waveform view, either to keep it (trim mode) or to remove it (cut mode). A subclass
 * sets filePath and calls bindViews() before loadAudio(), because loadAudio and every waveform
 * callback use the views bound there. loadAudio builds the player and fills the waveform on a
 * background thread. Callbacks from the waveform and the time picker update selectionStart,
 * selectionEnd and position, which are kept in milliseconds. A 16 ms main-looper loop keeps the
 * playhead in step with playback and enforces the selection rules.
 */
package com.draranor.audio_video_manager.module;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.audio.callbacks.PositionListener;
import app.audio.callbacks.ResultListener;
import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;

import com.velritro.waves.views.Waves;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.video_converter_compressor.R;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Works as both the waveform's wave listener and its seekbar listener, so selection edges, seeks
 * and extraction progress all arrive through the overrides below.
 */
public abstract class AudioCutterModule extends ProcessingActivity implements ResultListener, PositionListener {

    /**
     * False is trim mode, where playback stays inside the selection; true is cut mode, where
     * playback skips over it. clampPosition, the progress loop, the duration label and the rewind
     * and forward limits all branch on this flag.
     */
    protected boolean cutMode = false;

    /**
     * When true, a single back press never reaches super.onBackPressed(). Only a second press
     * within the 500 ms window leaves, and that press first cancels the FileHelper copy.
     */
    protected boolean backExitEnabled = false;
    /**
     * Selection edges in milliseconds. They are written by the waveform callbacks and by
     * onTimeSelected, and pushed back into the view only where those callbacks do so explicitly.
     */
    protected long selectionStart;

    protected long selectionEnd;

    protected Waves waveform;
    /**
     * Playhead and resume point in milliseconds; the play button always resumes from here.
     * clampPosition keeps it inside the selection in trim mode and outside it in cut mode.
     */
    protected long position;
    protected String outputName;
    public String filePath;

    private File sourceFile;
    /**
     * Volatile because the generator thread clears it after a successful run while the UI thread
     * reads it in onBackPressed and onDestroy. It stays set if generation throws.
     */
    private volatile Thread waveThread;
    private TextView infoView;

    private TextView durationView;

    private TextView startTimeView;

    private TextView endTimeView;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;

    @Override
    protected void onCreateContent() {
    }

    /**
     * Splits the value into parts by subtracting each larger unit in turn. For 3723456 ms: hours
     * 1, minutes 62-60=2, seconds 3723-3720=3, millis 3723456-3723000=456, giving "01:02:03:456".
     */
    private String formatTime(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes));
        long millis = TimeUnit.MILLISECONDS.toMillis(milliseconds) -
                (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds));
        return String.format(Locale.US, "%02d:%02d:%02d:%03d", hours, minutes, seconds, millis);
    }

    /**
     * True for 500 ms after a back press; a second press inside that window is treated as a
     * request to leave.
     */
    private boolean backPressRecent = false;

    private void startBackPressWindow() {
        backPressRecent = true;
        // The reset runs on the UI handler, the same thread that reads the flag, so no locking is
        // needed.
        getUiHandler().postDelayed(resetBackPressFlag, 500);
    }

    private final Runnable resetBackPressFlag = new Runnable() {

        @Override
        public void run() {
            backPressRecent = false;
        }

    };

    /**
     * Every press pauses playback first. A second quick press while a generator thread is recorded
     * cancels extraction, interrupts the thread and finishes. A second quick press with
     * backExitEnabled cancels the file copy and finishes.
     */
    @Override
    public void onBackPressed() {
        pausePlayer();
        Thread generator = waveThread;
        if (backPressRecent && generator != null) {
            if (waveform != null) {
                waveform.cancel();
            }
            generator.interrupt();
            finish();
            return;
        }

        if (backPressRecent && backExitEnabled) {
            FileHelper.cancelCopy();
            finish();
            return;
        }

        startBackPressWindow();
        // A first press only arms the window unless backExitEnabled is false and no generator is
        // running. In that case the default back behaviour runs at once.
        if (!backExitEnabled && (generator == null || !generator.isAlive())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Extraction is cancelled the same way as in onBackPressed. The player is released with any
     * exception swallowed so teardown still completes. It is then nulled, which turns pausePlayer,
     * togglePlayback and the progress loop into no-ops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Thread generator = waveThread;
        if (generator != null) {
            if (waveform != null) {
                waveform.cancel();
            }
            generator.interrupt();
        }
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops audio from continuing while the activity is in the background;
        // onResume does not restart it.
        pausePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Takes the reported value as the new selection start. It then clamps the playhead and redraws
     * it so it respects the moved edge.
     */
    @Override
    public void onBufferChanged(long position) {
        selectionStart = position;
        updateTimeLabels();
        clampPosition();
        waveform.setPlayheadTime(this.position);
    }

    /**
     * Reveals the waveform, enables the transport buttons and sets a default selection centered on
     * the audio, half its length but at least 500 ms. For a 10000 ms file: length 5000, offset
     * 2500, selection 2500–7500, playhead 2500.
     */
    @Override
    public void onCancelled() {
        infoView.setVisibility(View.GONE);
        waveform.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(true);
        rewindButton.setEnabled(true);
        forwardButton.setEnabled(true);
        long defaultDuration = Math.max(waveform.getDuration() / 2, 500);
        long offsetStart = (waveform.getDuration() - defaultDuration) / 2;
        selectionStart = offsetStart;
        selectionEnd = offsetStart + defaultDuration;
        position = selectionStart;
        waveform.setSelectionStart(selectionStart);
        waveform.setSelectionEnd(selectionEnd);
        waveform.setPlayheadTime(position);
        setMediaDuration(waveform.getDuration());
        updateTimeLabels();
    }

    /**
     * Tap-to-seek. In trim mode the position is accepted only inside the selection, edges
     * included. In cut mode it is accepted only outside it, edges included again. An accepted
     * position moves the playhead, seeks and starts playback; any other position is ignored.
     */
    @Override
    public void onDurationChanged(long position) {
        if (!cutMode && position >= selectionStart && position <= selectionEnd) {
            this.position = position;
            waveform.setPlayheadTime(this.position);
            if (player != null) {
                player.seekTo(this.position);
            }
            if (player != null && !player.isPlaying()) {
                player.play(); // Start playback immediately
            }
        } else if (cutMode && (position <= selectionStart || position >= selectionEnd)) {
            this.position = position;
            waveform.setPlayheadTime(this.position);
            if (player != null) {
                player.seekTo(this.position);
            }
            if (player != null && !player.isPlaying()) {
                player.play(); // Start playback immediately
            }
        }

    }

    /**
     * Shows the extraction error text, hides the zoom controls and reports the exception to
     * Crashlytics. The transport buttons are not enabled here.
     */
    @Override
    public void onError(Throwable ex) {
        infoView.setText(getString(R.string.error_extracting_file));
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Same handling as onError, but every throwable in the list is recorded separately.
     */
    @Override
    public void onErrors(List<? extends Throwable> errors) {
        infoView.setText(getString(R.string.error_extracting_file));
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
        for (Throwable ex : errors) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onFileNamed(String name) {
    }

    /**
     * Takes the reported value as the new selection end, then clamps and redraws the playhead as
     * onBufferChanged does for the start.
     */
    @Override
    public void onPlaybackTick(long position) {
        selectionEnd = position;
        updateTimeLabels();
        clampPosition();
        waveform.setPlayheadTime(this.position);
    }

    /**
     * Updates only the start and the labels. It neither clamps nor redraws the playhead, unlike
     * onBufferChanged.
     */
    @Override
    public void onPositionUpdate(long position) {
        selectionStart = position;
        updateTimeLabels();
    }

    /**
     * Shows the extraction progress while the waveform is hidden; loadAudio seeds it with 0.
     */
    @Override
    public void onProgress3(int progress) {
        infoView.setText(getString(R.string.progress_counter, progress));
    }

    @Override
    public void onCancelRequested() {

    }

    /**
     * Dragging pauses playback both when a seek starts and when it ends. The playhead is then
     * moved by the other callbacks rather than by the player.
     */
    @Override
    public void onSeekEnd(long position) {
        stopPlayback();
    }

    @Override
    public void onSeekStart(long position) {
        stopPlayback();
    }

    /**
     * Like onPositionUpdate but for the end edge: labels only, with no clamp.
     */
    @Override
    public void onTimeChanged(long position) {
        selectionEnd = position;
        updateTimeLabels();
    }

    @Override
    public void onRefresh() {

    }

    /**
     * The start flag chooses which edge changes. The value is also pushed into the waveform, since
     * it did not come from dragging in the view.
     */
    @Override
    public void onTimeSelected(long time, boolean start) {
        if (start) {
            selectionStart = time;
            waveform.setSelectionStart(time);
        } else {
            selectionEnd = time;
            waveform.setSelectionEnd(time);
        }

        updateTimeLabels();
        clampPosition();
        waveform.setPlayheadTime(this.position);
    }

    @Override
    public void showMessage(String message) {

    }

    /**
     * durationMs feeds the cut-mode duration label, the forward-button limit and the time picker
     * bounds.
     */
    protected void setMediaDuration(long duration) {
        durationMs = duration;
    }

    protected void setOutputName(String name) {
        outputName = name;
    }

    protected void stopPlayback() {
        pausePlayer();
    }

    /**
     * In trim mode the label shows the selection length; in cut mode it shows what remains after
     * removal. With durationMs 10000 and selection 2000–3000, trim gives 1000 and cut gives 9000,
     * shown as "00:00:09:000". A negative result shows a fixed zero text.
     */
    protected void updateDurationLabel(long startTime, long endTime) {
        long result = cutMode ? durationMs - (endTime - startTime) : endTime - startTime;
        if (result < 0) {
            durationView.setText("00:00:00:00");
            return;
        }
        durationView.setText(formatTime(result));
    }

    /**
     * Switching modes changes what the same selection means. The label is therefore recomputed,
     * and the playhead is clamped and redrawn for the new rule.
     */
    protected void setCutMode(boolean cut) {
        cutMode = cut;
        waveform.setMode(cutMode ? Waves.MODE.MODE_CUT : Waves.MODE.MODE_TRIM);
        updateDurationLabel(selectionStart, selectionEnd);
        clampPosition();
        waveform.setPlayheadTime(position);
    }

    /**
     * Null until loadAudio builds it, after onDestroy, and also if building it throws. Every use
     * checks for null.
     */
    private ExoPlayer player;

    /**
     * Replaced by a fresh handler on each ready-state callback; see startProgressUpdates.
     */
    private Handler progressHandler;

    private final View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while player.isPlaying() is true. It steps back 5000 ms but never before
            // selectionStart in trim mode (or 0 in cut mode); from 12000 with a start of 10000
            // in trim mode it goes to 10000.
            if (player != null && player.isPlaying()) {
                long currentPos = player.getCurrentPosition();
                long newPos = currentPos - 5000;
                long minLimit = cutMode ? 0 : selectionStart;
                if (newPos < minLimit) {
                    newPos = minLimit;
                }
                player.seekTo(newPos);
            }
        }
    };

    private final View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while player.isPlaying() is true. It steps forward 5000 ms but never past
            // selectionEnd in trim mode (or the duration in cut mode).
            if (player != null && player.isPlaying()) {
                long currentPos = player.getCurrentPosition();
                long newPos = currentPos + 5000;
                long maxLimit = cutMode ? durationMs : selectionEnd;
                if (newPos > maxLimit) {
                    newPos = maxLimit;
                }
                player.seekTo(newPos);
            }
        }
    };

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback(position);
        }
    };

    /**
     * Synchronized on the activity together with togglePlayback and updateTimeLabels, so a pause
     * cannot interleave with a toggle.
     */
    private synchronized void pausePlayer() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
    }

    private void startProgressUpdates() {
        // Runs on the main looper and re-posts itself every 16 ms only while player.isPlaying() is true,
        // so the loop stops by itself. A later state-3 callback builds a new handler and starts a
        // new loop.
        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                if (player == null) {
                    return;
                }
                // The waveform is refreshed before the isPlaying() check, so the last position is still
                // drawn on the tick that ends the loop.
                if (waveform.isInitiated()) waveform.seekPlayhead(player.getCurrentPosition());
                if (player.isPlaying()) {
                    position = player.getCurrentPosition();
                    // Trim mode: reaching the end edge rewinds the resume point to the start and
                    // pauses. The player stays where it stopped, and the next play seeks to
                    // position.
                    if (!cutMode && position >= selectionEnd) {
                        position = selectionStart;
                        pausePlayer();
                    }
                    // Cut mode: entering the removed range jumps the player straight to its end,
                    // so that span is never heard.
                    if (cutMode && position >= selectionStart && position < selectionEnd) {
                        position = selectionEnd;
                        player.seekTo(selectionEnd);
                    }
                    progressHandler.sendEmptyMessageDelayed(0, 16); // continue updating
                }
            }
        };
        progressHandler.sendEmptyMessage(0);
    }

    /**
     * Resuming always seeks to resumePos first, so playback restarts from the stored playhead
     * rather than from where the player last stopped.
     */
    private synchronized void togglePlayback(long resumePos) {
        if (player == null) {
            return; // player is null, exit early
        }
        if (player.isPlaying()) {
            pausePlayer();
        } else {
            player.seekTo(resumePos);
            player.play();
        }
    }

    /**
     * Called from onIsPlayingChanged and the end/idle state, so the icon follows the player's real
     * state rather than the button clicks.
     */
    private void updatePlayButton() {
        if (player != null && player.isPlaying()) {
            playButton.setImageResource(R.drawable.avm_pause);
        } else {
            playButton.setImageResource(R.drawable.avm_play);
        }
    }

    /**
     * Any exception, such as a view not bound yet, is printed instead of propagating out of the
     * waveform callbacks.
     */
    private synchronized void updateTimeLabels() {
        try {
            startTimeView.setText(formatTime(selectionStart));
            endTimeView.setText(formatTime(selectionEnd));
            updateDurationLabel(selectionStart, selectionEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trim mode: a playhead outside the selection goes to its start, so with selection 2500–7500 a
     * position of 8000 becomes 2500. Cut mode: a playhead strictly inside the removed range goes
     * to 0.
     */
    private void clampPosition() {
        if (!cutMode && (position < selectionStart || position > selectionEnd)) {
            position = selectionStart;
        } else if (cutMode && position > selectionStart && position < selectionEnd) {
            position = 0;
        }
    }

    /**
     * Must run before loadAudio and before any waveform callback, since those use these fields
     * without null checks. The play, rewind and forward buttons start disabled until onCancelled
     * enables them.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void bindViews() {
        zoomInButton = findViewById(R.id.zoom_in_btn);
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zoom is ignored until the waveform reports that it is initiated.
                if (!waveform.isInitiated()) return;
                waveform.zoomIn();
            }
        });

        zoomOutButton = findViewById(R.id.zoom_out_btn);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!waveform.isInitiated()) return;
                waveform.zoomOut();
            }
        });

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        playButton.setEnabled(false);

        rewindButton = findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindClickListener);
        rewindButton.setEnabled(false);

        forwardButton = findViewById(R.id.ffwd);
        forwardButton.setOnClickListener(forwardClickListener);
        forwardButton.setEnabled(false);

        waveform = findViewById(R.id.waveform);
        waveform.setWaveListener(this);
        waveform.setSeekbarListener(this);

        infoView = findViewById(R.id.waveform_info_msg);
        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
        durationView = findViewById(R.id.audio_duration);

        startTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!waveform.isInitiated()) return;
                // The shared busy flag stops a double tap from opening a second time picker. The
                // boolean argument tells the picker which edge it edits.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                showTimePicker(view.getContext(), selectionStart, selectionEnd, durationMs, true);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!waveform.isInitiated()) return;
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                showTimePicker(view.getContext(), selectionStart, selectionEnd, durationMs, false);
            }
        });
    }

    protected void refreshView() {
        updateTimeLabels();
    }

    /**
     * Validates the path and builds and prepares the player. It then hides the waveform and fills
     * it from the file on a background thread. Completion arrives through the waveform callbacks,
     * and failure through onError.
     */
    protected void loadAudio() {
        boolean invalidFile;
        try {
            // File checks can throw, for example on a denied permission, so any exception goes to
            // onError instead of crashing.
            invalidFile = filePath == null || !new File(filePath).exists();
        } catch (Exception e) {
            onError(e);
            return;
        }
        if (invalidFile) {
            onError(new InvalidObjectException("File is invalid."));
            return;
        }

        sourceFile = new File(filePath);

        try {
            // Builds a default load control with size thresholds taking priority over time
            // thresholds; it is passed as the player's load control.
            DefaultLoadControl audioAttributes = new DefaultLoadControl.Builder()
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build();

            player = new SimpleExoPlayer.Builder(asContext())
                    .setLoadControl(audioAttributes)
                    .build();

            Uri fileUri = filePath != null ? Uri.fromFile(new File(filePath)) : Uri.parse("");

            MediaItem mediaItem = MediaItem.fromUri(fileUri);
            player.setMediaItem(mediaItem);

            player.prepare();
            player.addListener(new Player.Listener() {
                @Override
                public void onLoadingChanged(boolean b) {
                    Player.Listener.super.onLoadingChanged(b);
                }

                @Override
                public void onPositionDiscontinuity(int i) {
                    Player.Listener.super.onPositionDiscontinuity(i);
                }

                @Override
                public void onDeviceVolumeChanged(int i, boolean b) {
                    Player.Listener.super.onDeviceVolumeChanged(i, b);
                }

                @Override
                public void onRenderedFirstFrame() {
                    Player.Listener.super.onRenderedFirstFrame();
                }

                @Override
                public void onIsLoadingChanged(boolean b) {
                    Player.Listener.super.onIsLoadingChanged(b);
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean b) {
                    Player.Listener.super.onShuffleModeEnabledChanged(b);
                }

                @Override
                public void onPlayWhenReadyChanged(boolean b, int i) {
                    Player.Listener.super.onPlayWhenReadyChanged(b, i);
                }

                @Override
                public void onPlaybackStateChanged(int i) {
                    // 3: ready; 4: ended; 1: idle
                    if (i == 3) {
                        // Each ready-state callback starts a new 16 ms loop on a new handler.
                        startProgressUpdates();
                    } else if (i == 4 || i == 1) {
                        pausePlayer();
                        updatePlayButton();
                        // On end or idle the resume point goes back to the start of the playable
                        // audio: 0 in cut mode, the selection start in trim mode.
                        position = cutMode ? 0 : selectionStart;
                        // The listener can fire while the activity is finishing, so the view
                        // update is skipped then.
                        if (!isFinishing() && !isDestroyed()) {
                            waveform.setPlayheadTime(position);
                        }
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean b, int i) {
                    Player.Listener.super.onPlayerStateChanged(b, i);
                }

                @Override
                public void onPlayerErrorChanged(PlaybackException error) {
                    Player.Listener.super.onPlayerErrorChanged(error);
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int i) {
                    Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("AudioCutterModule", "onPlayerError: ", error);
                }

                @Override
                public void onCues(List cues) {
                    Player.Listener.super.onCues(cues);
                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean b) {
                    Player.Listener.super.onSkipSilenceEnabledChanged(b);
                }

                @Override
                public void onMediaMetadataChanged(MediaMetadata params) {
                    Player.Listener.super.onMediaMetadataChanged(params);
                }

                @Override
                public void onMetadata(Metadata metadata) {
                    Player.Listener.super.onMetadata(metadata);
                }

                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int t) {
                    Player.Listener.super.onMediaItemTransition(mediaItem, t);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
                }

                @Override
                public void onEvents(Player player, Player.Events events) {
                    Player.Listener.super.onEvents(player, events);
                }

                @Override
                public void onSurfaceSizeChanged(int timelineChangeReason, int positionDiscontinuityReason) {
                    Player.Listener.super.onSurfaceSizeChanged(timelineChangeReason, positionDiscontinuityReason);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Player.Listener.super.onRepeatModeChanged(repeatMode);
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    Player.Listener.super.onVideoSizeChanged(videoSize);
                }

                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    Player.Listener.super.onTimelineChanged(timeline, reason);
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    updatePlayButton();
                }

                @Override
                public void onCues(com.google.android.exoplayer2.text.CueGroup cueGroup) {
                    Player.Listener.super.onCues(cueGroup);
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                }

                @Override
                public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                    Player.Listener.super.onAvailableCommandsChanged(availableCommands);
                }
            });

        } catch (Exception ignored) {
        }

        // The waveform stays hidden behind a progress message until onCancelled reveals it.
        waveform.setVisibility(View.INVISIBLE);
        infoView.setText(getString(R.string.progress_counter, 0));
        infoView.setVisibility(View.VISIBLE);
        // setSampleFrom runs off the UI thread. An Exception or OutOfMemoryError is posted back to
        // the UI handler, because onError changes views.
        waveThread = new Thread() {
            @Override
            public void run() {
                try {
                    waveform.setSampleFrom(sourceFile);
                    // Clearing the field after success makes later back presses and onDestroy stop
                    // treating extraction as running.
                    waveThread = null;
                } catch (final Exception | OutOfMemoryError e) {
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onError(e);
                        }
                    });
                }
            }
        };
        waveThread.setName("Wave_Generator");
        waveThread.start();
    }
}
