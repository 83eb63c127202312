/*
 * Plays one media URI with ExoPlayer behind custom buttons, time labels and a seek bar. initPlayer
 * looks up the views, builds a player for mediaUri and attaches a listener that drives the UI from
 * player state. While playWhenReady is true, a Runnable on the main Handler keeps refreshing the
 * labels and seek bar and calls onPositionChanged, a hook that subclasses override along with
 * onPlaybackEnded. onCreate must run first because it creates the handler and the Runnable, and
 * mediaUri must be set (playUri does this) before initPlayer prepares the item. An exception while
 * preparing, or an error the player reports, tears the player down and shows the error view.
 */
package com.draranor.audio_video_manager.module;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must call initPlayer after setting a layout that contains these view ids, since every
 * view field is looked up there.
 */
public abstract class BasePlayerActivity extends ProcessingActivity {

    protected TextView currentTimeText, totalDurationText;
    protected ImageButton playPauseButton, seekForwardButton, seekBackwardButton;
    protected ProgressBar loadingProgress;
    /**
     * Set only by the play/pause button: true when the user paused, false when the user resumed.
     * onPlayWhenReadyChanged uses it to choose between a partial and a full display refresh.
     */
    protected boolean pausedByUser=false;
    private PlayerView playerView;
    @Nullable
    protected ExoPlayer player;
    protected Uri mediaUri;
    protected Handler handler;
    protected Runnable progressUpdater;
    /**
     * Keeps startProgressUpdates from posting progressUpdater a second time, which would start a
     * second self-reposting loop.
     */
    private boolean progressUpdating=false;
    protected SeekBar seekBar;
    /**
     * Trim bounds in whole seconds, since the seek bar listener compares them with position / 1000
     * and multiplies by 1000 before seeking; read only when activityCode is 1.
     */
    protected int leftThumbPosition;
    protected int rightThumbPosition;
    /**
     * Static, so the value read from the "activity_code" extra in onCreate and onResume is shared
     * by every instance, and the screen last created or resumed sets it for all of them.
     */
    protected static int activityCode;

    /**
     * Fallback duration from the "duration" long extra, 0 when the extra is absent; any exception
     * is swallowed and also yields 0.
     */
    private long readIntentDuration() {
        long duration = 0;
        try {
            duration = Long.parseLong(String.valueOf(getIntent().getLongExtra("duration", 0)));
        } catch (Exception ignore) {

        }
        return duration;
    }

    /**
     * Pauses before releasing, which also stops the tick loop. It then nulls player so every
     * null-guarded handler becomes a no-op, hides the video and spinner, shows the error view and
     * resets the total time to 00:00:00. The Throwable itself is not used.
     */
    private void showPlaybackError(Throwable e) {
        pausePlayback();
        releasePlayer();
        player = null;
        playerView.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.GONE);
        findViewById(R.id.error_msg).setVisibility(View.VISIBLE);
        resetTimeDisplay();
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Each run reads the duration and position, refreshes the labels and seek bar and notifies
     * onPositionChanged. It then posts itself again 1 ms later, so it ticks about as often as the
     * main looper allows until stopProgressUpdates removes it.
     */
    private void createProgressUpdater() {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                long duration = getDuration();
                long position = player.getCurrentPosition(); // Current position in ms
                updateTimeDisplay(position, duration);
                onPositionChanged((int) position);

                handler.postDelayed(progressUpdater, 1);
            }
        };
    }

    private void startProgressUpdates() {
        if (!progressUpdating) {
            progressUpdating = true;
            handler.postDelayed(progressUpdater, 1);
        }
    }

    /**
     * Sets the pause icon before the player reports isPlaying. onPlayWhenReadyChanged also starts
     * the tick loop, and the progressUpdating flag keeps the two starts from doubling it.
     */
    private void startPlayback() {
        playPauseButton.setImageResource(R.drawable.avm_pause);
        player.setPlayWhenReady(true);
        startProgressUpdates();
    }

    /**
     * Clearing the flag as well as the pending post lets a later startProgressUpdates start the
     * loop again.
     */
    private void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Changes only the error text, not its visibility; a null message keeps the current text.
     */
    protected void showErrorMessage2(String errMsg) {
        if (errMsg == null) return;
        TextView msgTextView = findViewById(R.id.error_msg);
        msgTextView.setText(errMsg);
    }

    /**
     * The player's duration is used only when it is positive. ExoPlayer reports C.TIME_UNSET
     * (negative) until the duration is known, so while a clip is still preparing the intent extra
     * is shown instead.
     */
    public long getDuration() {
        if (player != null) {
            if (player.getDuration() <= 0) return readIntentDuration();
            return player.getDuration();
        }
        return readIntentDuration();
    }

    /**
     * Hours are not wrapped; minutes and seconds are remainders. For example, 3725000 ms gives 1
     * h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, which prints "01:02:05". Locale.US keeps the
     * digits ASCII.
     */
    protected String formatTime(Long milliseconds) {
        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public void resetTimeDisplay() {
        if (totalDurationText != null) {
            totalDurationText.setText(formatTime(0L));
        }
    }

    /**
     * Hook run after the ended state has rewound to 0 and paused.
     */
    public void onPlaybackEnded() {
    }

    /**
     * Hook that gets the position in ms, cast to int, on every tick and when the user presses
     * play.
     */
    public void onPositionChanged(int progress) {
    }

    public void updateTotalDurationText() {
        if (totalDurationText != null) {
            totalDurationText.setText(formatTime(getDuration()));
        }
    }

    /**
     * With no player this does nothing. Clearing playWhenReady makes the listener's
     * onPlayWhenReadyChanged refresh the display as well.
     */
    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
            playPauseButton.setImageResource(R.drawable.avm_play);
            stopProgressUpdates();
        }
    }

    /**
     * The URI is stored before initPlayer reads it. The old player is released but not nulled;
     * initPlayer replaces it and binds the buttons and listener again.
     */
    public void playUri(Uri uri) {
        this.mediaUri = uri;
        if (player != null) {
            pausePlayback();
            player.release();
        }
        initPlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCode = getIntent().getIntExtra("activity_code", 0);
        // Created in onCreate on the main thread, so ticks run on the UI thread, where the views
        // may be changed.
        handler = new Handler();
        // Must come before any startProgressUpdates, which posts this Runnable.
        createProgressUpdater();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks stop before the release so that no queued run reads a released player.
        stopProgressUpdates();
        releasePlayer();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses playback and stops ticks but leaves pausedByUser as it
        // was.
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityCode = getIntent().getIntExtra("activity_code", 0);
    }


    /**
     * Unlike seekPlayer, this has no null check, so callers must have a live player.
     */
    protected void seekTo(long time) {
        player.seekTo(time);
    }

    public void seekPlayer(int time) {
        if (player != null) {
            player.seekTo(time);
        }
    }

    /**
     * The seek bar's max and progress are both in milliseconds, taken from the duration and the
     * position.
     */
    protected void updateTimeDisplay(long currentPosition, long duration) {
        currentTimeText.setText(formatTime(currentPosition));
        totalDurationText.setText(formatTime(duration));
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) currentPosition);
    }

    /**
     * The bar uses the content position while the label uses the given position. The max and the
     * total label are left unchanged.
     */
    protected void updateProgressDisplay(long currentPosition) {
        int progress = (int) player.getContentPosition();
        seekBar.setProgress(progress);
        currentTimeText.setText(formatTime(currentPosition));
    }


    protected void initPlayer() {
        loadingProgress = findViewById(R.id.loadingVPanel);
        currentTimeText = findViewById(R.id.txt_currentTime);
        totalDurationText = findViewById(R.id.txt_totalDuration);
        playPauseButton = findViewById(R.id.btn_play_pause);
        seekForwardButton = findViewById(R.id.seek_forward_btn);
        seekBackwardButton = findViewById(R.id.seek_backward_btn);

        // Skips 5000 ms ahead. Each button press logs a MUSIC_PLAYER_BTN_CLICK_CNT analytics event
        // tagged with the button.
        seekForwardButton.setOnClickListener(v -> {
            if (player != null) {
                player.seekTo(player.getCurrentPosition() + 5000);
                Bundle bundle = new Bundle();
                bundle.putString("player_btn", "FORWARD_BUTTON");
                FirebaseAnalytics.getInstance(BasePlayerActivity.this).logEvent("MUSIC_PLAYER_BTN_CLICK_CNT", bundle);
            }
        });

        seekBackwardButton.setOnClickListener(v -> {
            if (player != null) {
                player.seekTo(player.getCurrentPosition() - 5000);
                Bundle bundle = new Bundle();
                bundle.putString("player_btn", "BACKWARD_BUTTON");
                FirebaseAnalytics.getInstance(BasePlayerActivity.this).logEvent("MUSIC_PLAYER_BTN_CLICK_CNT", bundle);
            }
        });

        // The toggle tests getPlayWhenReady, not isPlaying, so a buffering player counts as
        // playing. On resume, onPositionChanged runs before startPlayback, so a subclass sees the
        // resume position first.
        playPauseButton.setOnClickListener(v -> {
            if (player != null) {
                Bundle bundle = new Bundle();
                if (player.getPlayWhenReady()) {
                    pausedByUser = true;
                    pausePlayback();
                    bundle.putString("player_btn","PAUSE_BUTTON");
                } else {
                    pausedByUser = false;
                    onPositionChanged((int) player.getCurrentPosition());
                    startPlayback();
                    bundle.putString("player_btn","PLAY_BUTTON");
                }

                FirebaseAnalytics.getInstance(BasePlayerActivity.this).logEvent("MUSIC_PLAYER_BTN_CLICK_CNT", bundle);
            }
        });

        DefaultLoadControl.Builder trackSelectorBuilder = new DefaultLoadControl.Builder();
        // Passing false lets the buffer-size thresholds stop loading instead of the time
        // thresholds taking priority.
        trackSelectorBuilder.setPrioritizeTimeOverSizeThresholds(false);
        DefaultLoadControl trackSelector = trackSelectorBuilder.build();
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this);
        playerBuilder.setLoadControl(trackSelector);
        player = playerBuilder.build();
        playerView = findViewById(R.id.player_view);
        // The built-in controller is hidden because the buttons and seek bar above drive playback.
        playerView.setUseController(false);
        playerView.requestFocus();
        playerView.setPlayer(player);
        seekBar = findViewById(R.id.seekbar);
        // A layout without a seek bar gets no listener here.
        if (seekBar != null) seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("VideoPlayer", "onProgressChanged : progress: " + progress + " " + seekBar.getMax());
                // Activity code 1: keep playback between the left and right thumbs
                if (activityCode == 1 && player != null) {
                    // This also fires on tick updates, because setProgress triggers
                    // onProgressChanged, so it enforces the end bound during playback. For
                    // example, with rightThumbPosition 10 and a position of 10000 ms, 10 <= 10
                    // holds, so playback seeks to leftThumbPosition * 1000 ms and pauses.
                    if (rightThumbPosition <= ((player.getCurrentPosition()) / 1000)) {
                        Log.d("VideoPlayer", "onProgressChanged : lastRightThump: " + rightThumbPosition);
                        player.seekTo(leftThumbPosition * 1000);
                        pausePlayback();
                    }
                }


            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks once, when the drag ends, to the bar progress in ms rather than on every move.
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("VideoPlayer", "onStopTrackingTouch : progress: " + seekBar.getProgress());
                if (player != null) {
                    seekTo(seekBar.getProgress());
                }


            }
        });
        // If building or preparing throws, the error view is shown and the listener below is never
        // attached.
        try {
            final MediaItem mediaItem;
            mediaItem = MediaItem.fromUri(mediaUri == null ? Uri.parse("") : this.mediaUri);
            player.setMediaItem(mediaItem);
            player.prepare();
        } catch (Exception e) {
            showPlaybackError(e);
            return;
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case 2: // buffering
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case 4: // ended
                        // Rewinds so the next play starts from 0. The icon is set again here as
                        // well.
                        player.seekTo(0);
                        pausePlayback();
                        playPauseButton.setImageResource(R.drawable.avm_play);
                        onPlaybackEnded();
                        break;
                    case 1: // idle
                        loadingProgress.setVisibility(View.GONE);
                        break;
                    case 3: // ready
                        loadingProgress.setVisibility(View.GONE);
                        // Ready clears any error view left by an earlier failure and shows the
                        // total now that the player may know the duration.
                        findViewById(R.id.error_msg).setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                        playPauseButton.setImageResource(R.drawable.avm_play);
                        updateTotalDurationText();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    playPauseButton.setImageResource(R.drawable.avm_pause);

                } else {
                    playPauseButton.setImageResource(R.drawable.avm_play);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int state) {
                if (playWhenReady) {
                    startProgressUpdates();
                } else {
                    stopProgressUpdates();
                    playPauseButton.setImageResource(R.drawable.avm_play);
                }
                // When not playing and not paused by the user (for example, paused by onPause or
                // at the end), only the bar and the current label change. Otherwise the refresh
                // also resets the bar max and the total label.
                if (player != null & !playWhenReady & !pausedByUser) {
                    updateProgressDisplay(player.getCurrentPosition());
                } else if (player != null) {
                    updateTimeDisplay(player.getCurrentPosition(), getDuration());
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showPlaybackError(error);
            }
        });
        // Starts paused; playback begins only when the play button calls startPlayback.
        player.setPlayWhenReady(false);
        playPauseButton.setImageResource(R.drawable.avm_play);
    }

    protected void setTotalTimeText(int time) {
        // Uses AppHelper.formatDuration, not formatTime; the next call to updateTimeDisplay
        // overwrites it with formatTime(getDuration()).
        totalDurationText.setText(AppHelper.formatDuration(time));
    }

    /**
     * Must be called after initPlayer, which looks up the button and sets its own toggle that
     * would replace this listener.
     */
    protected void setPlayPauseClickListener(View.OnClickListener playPauseClickListener) {
        playPauseButton.setOnClickListener(playPauseClickListener);
    }
}
