/*
 * Runs the video converter screen end to end under Robolectric with real media. Each test makes
 * clips with FfmpegClips and hands them over through PickedFiles the way the picker does. It then
 * builds the screen with start, taps through option sheets with choose, advanced and editRow, and
 * runs the queued job with convert, which waits for BatchProcessManager and returns the file that
 * is probed. BatchProcessManager, the recorded test purchases and User's type are singletons that
 * outlive a test, so tearDown resets all three and destroys every controller that was built. Taps
 * are spaced with pause because the screens drop a second tap that comes within a second of the
 * first.
 */
package com.draranor.audio_video_manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.billing.BillingManager;
import app.conversion.profile.ProfileSelectorFragment;
import app.faq.FaqDialogFragment;
import app.pritedor.ConversionOptionsDialog;
import billing.core.BillingClient;
import app.dialogutils.AppConstants;
import app.dialogutils.FileHelper;
import app.media.adapters.BottomListAdapter;

/**
 * The video converter screen, started as the media picker starts it (picked media-store rows saved
 * by MediaInfoLoader, "requested_for" = VIDEO_CONVERTER), driven through its option sheets and the
 * conversion options dialog, with outputs checked on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConverterActivityTest {

    private Application app;
    private File clips;
    /**
     * Every ActivityController built by start, and by the batch-list test, is kept here so
     * tearDown can shut it down; otherwise screens from earlier tests would stay alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All tests share this folder, so each test uses its own clip names (clip_a, clip_b, ...)
        // so that one test's output does not replace another's.
        clips = PickedFiles.folder("VcClips");
    }

    @After
    public void tearDown() {
        // The queue is a singleton, and checks such as getProcessCount() == 2 or isComplete()
        // would see entries left over from an earlier test if it were not reset.
        BatchProcessManager.getInstance().reset();
        BillingClient.clearTestPurchases();
        // subscribe turns the user into a subscriber through a recorded purchase, so both the
        // purchase and the user type go back to FREE here; otherwise later tests would not see
        // locked options.
        User.instance.setType(User.Type.FREE);
        for (ActivityController<?> c : controllers) {
            // Each controller is stopped on its own, and its exception is swallowed, so one screen
            // that fails to shut down does not keep the rest from being destroyed.
            try {
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
    }

    @Test
    public void convertsOneClipToAnotherContainerAndResolution() {
        FfmpegClips.videoClip(new File(clips, "clip_a.mp4"));
        VideoConverterActivity activity = start("clip_a.mp4");

        activity.findViewById(R.id.format_selector2).performClick();
        // The container row is matched by name; the resolution rows below have no name and are
        // matched by their resolution label ("144"), while the selector shows "144P".
        choose(activity, "mkv");
        activity.findViewById(R.id.resolution_selector2).performClick();
        choose(activity, "144");
        assertEquals("144P", text(activity, R.id.resolution_selector2));

        File out = convert(activity, "vc_small", "mkv");
        String info = BatchQueueTest.ffmpegInfo(out);
        // The ffmpeg info text names the demuxer that read the file, so "matroska" confirms the
        // container, whatever extension the name has.
        assertTrue(info, info.contains("Input #0, matroska"));
        assertEquals("144", FfmpegClips.probe(out, "v:0", "stream=height"));
    }

    @Test
    public void compressGivesASmallerFileThanTheInput() {
        File input = FfmpegClips.videoClip(new File(clips, "clip_b.mp4"));
        VideoConverterActivity activity = start("clip_b.mp4");

        // The compress switch reveals the bitrate bar, which the test checks before it moves the
        // bar.
        activity.findViewById(R.id.compress_switch).performClick();
        SeekBar videoBitrate = activity.findViewById(R.id.video_bitrate_seekbar);
        assertEquals(View.VISIBLE, videoBitrate.getVisibility());
        videoBitrate.setProgress(30);
        assertEquals("30%", text(activity, R.id.video_bitrate_percentage));
        // The size estimate is checked only for its format: digits, a point, two decimals and "
        // MB".
        assertTrue(text(activity, R.id.output_file_size), text(activity, R.id.output_file_size).matches("\\d+\\.\\d\\d MB"));

        File out = convert(activity, "vc_compressed", "mp4");
        assertTrue(out.length() + " < " + input.length(), out.length() > 0 && out.length() < input.length());
        // Only the bitrate changes, so the output keeps the clip's width while its size drops.
        assertEquals("320", FfmpegClips.probe(out, "v:0", "stream=width"));
    }

    @Test
    public void highQualityCompressEncodesWithTheChosenCodecAndCrf() throws Exception {
        // High quality is a pro option (aFreeUsersProOptionsStayLocked shows its prompt), so the
        // user must subscribe before the checkbox takes effect.
        subscribe();
        FfmpegClips.videoClip(new File(clips, "clip_k.mp4"));
        VideoConverterActivity activity = start("clip_k.mp4");
        activity.findViewById(R.id.compress_switch).performClick();
        activity.findViewById(R.id.high_quality_checkbox).performClick();
        activity.findViewById(R.id.rb_x265).performClick();
        // x265 starts with CRF 30 shown. The label is not the raw progress: progress 15 reads 35.
        assertEquals("30", text(activity, R.id.crf_value_holder));
        ((SeekBar) activity.findViewById(R.id.crf_seekbar)).setProgress(15);
        ((SeekBar) activity.findViewById(R.id.preset_seekbar)).setProgress(4);
        assertEquals("35", text(activity, R.id.crf_value_holder));
        // Preset progress 4 maps to the veryfast label, which the stream settings below check
        // again.
        assertEquals(activity.getString(R.string.conv_speed_veryfast), text(activity, R.id.preset_value_holder));

        File out = convert(activity, "vc_hq", "mp4");
        assertEquals("hevc", FfmpegClips.probe(out, "v:0", "stream=codec_name"));
        // x265 writes its settings into the stream
        String settings = new String(java.nio.file.Files.readAllBytes(out.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(settings.contains(" crf=35.0 "));
        assertTrue(settings.contains(" ref=2 ") && settings.contains(" subme=1 ")); // x265's veryfast preset
    }

    @Test
    public void keepsOnlyTheChosenAudioTrackWithItsEditedTitle() {
        twoTrackClip("clip_c.mkv");
        VideoConverterActivity activity = start("clip_c.mkv");
        advanced(activity).findViewById(R.id.audioSelector).performClick();
        // Tracks toggle in place, so this first tap drops the mono eng track and the second tap
        // keeps the stereo fre track.
        choose(activity, "0:1"); // unchecks the first track; the sheet stays open
        choose(activity, "0:2");
        AlertDialog edit = editRow(activity, 1, "Commentary", "fr1");
        // "fr1" contains a digit, so OK does not close the dialog. The test checks that it is
        // still showing and then reads the error on the language field.
        assertTrue("a language with a digit is refused", edit.isShowing());
        EditText language = edit.findViewById(R.id.et_language);
        assertEquals(activity.getString(R.string.valid_only_alphabet), String.valueOf(language.getError()));
        language.setText("ger");
        // With the alphabetic "ger" accepted, the same dialog's OK now closes it.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!edit.isShowing());
        // The sheet stays open after edits and is closed by hand, and pause lets the selector
        // label pick up the change.
        shown(activity, BottomListDialog.class).dismiss();
        pause();
        assertEquals("Audio 2(ger)", text(activity, R.id.audioSelector));

        File out = convert(activity, "vc_tracks", "mkv");
        // ffprobe prints one line per audio stream, so one line means only the chosen track was
        // kept; its 2 channels show that it is the stereo one.
        assertEquals("1", FfmpegClips.probe(out, "a", "stream=index").split("\n").length + "");
        assertEquals("2", FfmpegClips.probe(out, "a:0", "stream=channels"));
        assertEquals("Commentary", FfmpegClips.probe(out, "a:0", "stream_tags=title"));
        assertEquals("ger", FfmpegClips.probe(out, "a:0", "stream_tags=language"));
    }

    @Test
    public void aSavedProfileIsAppliedWithTheOptionsItHolds() {
        // Profiles are for subscribers; a free user only gets the prompt, as
        // aFreeUsersProOptionsStayLocked shows.
        subscribe();
        FfmpegClips.videoClip(new File(clips, "clip_d.mp4"));
        VideoConverterActivity first = start("clip_d.mp4");

        first.findViewById(R.id.conversion_profile_selector).performClick();
        BatchQueueTest.await(() -> shown(first, ProfileSelectorFragment.class) != null, 5000);
        shown(first, ProfileSelectorFragment.class).getDialog().findViewById(R.id.btn_create_profile).performClick();
        pause();
        // Create opens the profile editor in the activity's fragment_container, not as a dialog,
        // so its view is taken from there.
        View editor = ((ProfileEditFragment) first.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getView();
        ((EditText) editor.findViewById(R.id.et_name)).setText("Small mkv");
        // Marking the profile as default is what makes the second screen load it without any taps.
        editor.findViewById(R.id.cb_default_profile).performClick();
        editor.findViewById(R.id.format_selector).performClick();
        choose(first, "mkv");
        editor.findViewById(R.id.resolution_selector).performClick();
        choose(first, "144");
        editor.findViewById(R.id.video_rotation_selector).performClick();
        choose(first, "90");
        editor.findViewById(R.id.btn_done).performClick();
        pause();
        // The first screen shows the profile's options as soon as it is saved.
        assertProfileOptions(first);

        // Saved: a new screen loads it as the default profile and applies it to the new clip.
        VideoConverterActivity second = start("clip_d.mp4");
        // The second screen is a new activity, so these values can only come from the saved
        // default profile.
        assertProfileOptions(second);
        File out = convert(second, "vc_profile", "mkv");
        assertTrue(BatchQueueTest.ffmpegInfo(out).contains("Input #0, matroska"));
        // 144p of 320x240 turned a quarter: 144 wide, 192 high
        assertEquals("144\n192", FfmpegClips.probe(out, "v:0", "stream=width,height"));
    }

    private static void assertProfileOptions(VideoConverterActivity activity) {
        // Both screens must show the same four values: the profile name, the mkv container, 144P
        // and a rotation of 90.
        assertEquals("Small mkv", text(activity, R.id.conversion_profile_selector));
        assertEquals("mkv", text(activity, R.id.format_selector2));
        assertEquals("144P", text(activity, R.id.resolution_selector2));
        assertEquals("90", text(activity, R.id.video_rotation_selector));
    }

    @Test
    public void twoClipsBecomeTwoBatchEntriesThatBothFinish() {
        FfmpegClips.videoClip(new File(clips, "clip_e1.mp4"));
        FfmpegClips.videoClip(new File(clips, "clip_e2.mp4"));
        // With two clips, start waits for the resolution to read "Original" instead of a probed
        // height.
        VideoConverterActivity activity = start("clip_e1.mp4", "clip_e2.mp4");
        activity.findViewById(R.id.format_selector2).performClick();
        choose(activity, "mkv");

        activity.findViewById(R.id.convert_btn).performClick();
        BatchQueueTest.await(() -> shown(activity, ConversionOptionsDialog.class) != null, 5000);
        DialogFragment options = shown(activity, ConversionOptionsDialog.class);
        assertTrue("keeps the clips' own names", ((CheckBox) options.getDialog().findViewById(R.id.cb_original_file_name)).isChecked());
        options.getDialog().findViewById(R.id.btn_start_now).performClick();
        // One batch entry is made per clip, and both are captured before they run so their status
        // can be read afterwards.
        BatchQueueTest.await(() -> BatchProcessManager.getInstance().getProcessCount() == 2, 10000);
        List<BatchProcess> entries = BatchProcessManager.getInstance().getAllProcesses();

        // Several clips open the batch list screen. next skips any other started activity until
        // that one appears.
        BatchQueueTest.await(() -> next(BatchListActivity.class) != null, 10000);
        // The batch list is built from the intent the screen sent, so it is alive while the
        // service runs the jobs.
        controllers.add(Robolectric.buildActivity(BatchListActivity.class, shadowOf(app).getNextStartedActivity()).setup());
        BatchQueueTest.startStartedService(app);
        // Two real encodes run one after the other, which is why the wait is up to 120 s.
        BatchQueueTest.await(() -> BatchProcessManager.getInstance().isComplete(), 120000);
        for (int i = 0; i < 2; i++) {
            assertEquals(entries.get(i).getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, entries.get(i).getStatusCode());
            File out = new File(entries.get(i).getProcessingInfo().getOutputFilePath());
            // With the original names kept, each output is its clip's name with the mkv extension,
            // in entry order.
            assertEquals("clip_e" + (i + 1) + ".mkv", out.getName());
            assertTrue(BatchQueueTest.ffmpegInfo(out).contains("Input #0, matroska"));
        }
    }

    @Test
    public void anExtraAudioFileIsAddedAsASecondTrack() {
        // Extra audio files are a subscriber feature.
        subscribe();
        FfmpegClips.videoClip(new File(clips, "clip_f.mp4"));
        // The tone is stereo (-ac 2), so it can be told apart from the clip's own track by its
        // channel count.
        File tone = FfmpegClips.make(new File(clips, "voice.m4a"), "-f", "lavfi", "-i", "sine=frequency=600:duration=2",
                "-ac", "2", "-c:a", "aac");
        VideoConverterActivity activity = start("clip_f.mp4");
        activity.findViewById(R.id.format_selector2).performClick();
        choose(activity, "mkv");

        advanced(activity).findViewById(R.id.audioSelector).performClick();
        // The sheet must be showing first, because pickDocument taps its Add button.
        BatchQueueTest.await(() -> shown(activity, BottomListDialog.class) != null, 5000);
        pickDocument(activity, tone);
        // the file is probed, added checked, and the track sheet opens again
        BatchQueueTest.await(() -> shown(activity, BottomListDialog.class) != null, 20000);
        shown(activity, BottomListDialog.class).dismiss();
        pause();
        // With the original track and the added one both checked, the label counts streams instead
        // of naming one track.
        assertEquals("2 Streams", text(activity, R.id.audioSelector));

        File out = convert(activity, "vc_extra_audio", "mkv");
        // The output holds the clip's mono track first, then the added stereo tone.
        assertEquals("1\n2", FfmpegClips.probe(out, "a", "stream=channels"));
        // The added track's title is the file name without its extension.
        assertEquals("voice", FfmpegClips.probe(out, "a:1", "stream_tags=title"));
    }

    @Test
    public void aSubtitleKeepsItsEditedTitleAndAnExtraSubtitleFileIsAdded() throws Exception {
        subscribe();
        File srt = new File(clips, "extra.srt");
        // One cue, shown from 0 to 1.5 s, is enough for ffmpeg to take the file as a subtitle
        // stream.
        java.nio.file.Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,500\nHallo\n".getBytes());
        // The srt is muxed into the clip as its only subtitle stream, tagged eng, and the same
        // file is added later as a second subtitle.
        FfmpegClips.make(new File(clips, "clip_l.mkv"), "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-i", srt.getPath(), "-map", "0", "-map", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:s", "srt",
                "-metadata:s:s:0", "language=eng");
        VideoConverterActivity activity = start("clip_l.mkv");
        // The clip's single subtitle shows as "Subtitle 1" before any edit.
        assertEquals("Subtitle 1", text(activity, R.id.subtitleSelector));

        advanced(activity).findViewById(R.id.subtitleSelector).performClick();
        BatchQueueTest.await(() -> shown(activity, BottomListDialog.class) != null, 5000);
        // "spa" is all letters, so OK closes the edit dialog, unlike the digit case in the audio
        // test.
        assertTrue(!editRow(activity, 0, "Forced", "spa").isShowing());
        pickDocument(activity, srt);
        // the file is read and added checked, and the subtitle sheet opens again
        BatchQueueTest.await(() -> shown(activity, BottomListDialog.class) != null, 20000);
        shown(activity, BottomListDialog.class).dismiss();
        pause();
        // Note the lower-case "streams" here; the audio selector says "Streams", and each test
        // pins its exact label.
        assertEquals("2 streams", text(activity, R.id.subtitleSelector));

        File out = convert(activity, "vc_subtitles", "mkv");
        // The edited title comes first, then the added file's name without its extension.
        assertEquals("Forced\nextra", FfmpegClips.probe(out, "s", "stream_tags=title"));
        assertEquals("spa", FfmpegClips.probe(out, "s:0", "stream_tags=language"));
    }

    @Test
    public void theChosenVideoCodecAndFrameRateReachTheOutput() {
        FfmpegClips.videoClip(new File(clips, "clip_h.mp4"));
        VideoConverterActivity activity = start("clip_h.mp4");
        // The video codec selector is in the advanced group; the fps selector is outside it.
        advanced(activity).findViewById(R.id.video_codec_selector).performClick();
        choose(activity, "mpeg4");
        activity.findViewById(R.id.fps_selectior).performClick();
        choose(activity, "30.0");
        assertEquals("mpeg4", text(activity, R.id.video_codec_selector));
        assertEquals("30.0", text(activity, R.id.fps_selectior));

        File out = convert(activity, "vc_codec_fps", "mp4");
        // ffprobe prints the codec name and the average frame rate as a fraction, one per line.
        assertEquals("mpeg4\n30/1", FfmpegClips.probe(out, "v:0", "stream=codec_name,avg_frame_rate"));
    }

    @Test
    public void aFreeUsersProOptionsStayLocked() {
        // A free user with a two-track mkv clip, so the format selector starts at mkv.
        twoTrackClip("clip_i.mkv");
        VideoConverterActivity activity = start("clip_i.mkv");

        activity.findViewById(R.id.format_selector2).performClick();
        choose(activity, "webm");
        // webm is a pro format: the prompt shows and the selection falls back to the clip's mkv.
        closePrompt(activity, R.string.pre_purchase_dialog_pro_format);
        assertEquals("mkv", text(activity, R.id.format_selector2));

        advanced(activity).findViewById(R.id.video_rotation_selector).performClick();
        choose(activity, "90");
        // Rotation is pro as well and stays at 0 after the prompt is closed.
        closePrompt(activity, R.string.rotation_premium_msg);
        assertEquals("0", text(activity, R.id.video_rotation_selector));

        // a second track: the prompt, and the tapped track takes the first one's place
        activity.findViewById(R.id.audioSelector).performClick();
        choose(activity, "0:2");
        closePrompt(activity, R.string.audio_premium_txt);
        // A free user keeps one track, so the tapped fre track replaces the eng one instead of
        // being added.
        assertEquals("Audio 2(fre)", text(activity, R.id.audioSelector));

        activity.findViewById(R.id.compress_switch).performClick();
        activity.findViewById(R.id.high_quality_checkbox).performClick();
        closePrompt(activity, R.string.pre_purchase_dialog_high_quality_video);
        // The high quality box is left unchecked after its prompt.
        assertTrue(!((CheckBox) activity.findViewById(R.id.high_quality_checkbox)).isChecked());

        activity.findViewById(R.id.conversion_profile_selector).performClick();
        closePrompt(activity, R.string.conversion_profile_pro_msg);
        // For a free user the profile selector only shows the prompt and never opens the profile
        // list.
        assertEquals(null, shown(activity, ProfileSelectorFragment.class));
    }

    @Test
    public void aFileWithoutVideoIsRefusedAndTheScreenCloses() {
        // audio only, in a video container: the picker lists it, the probe finds no video
        FfmpegClips.make(new File(clips, "clip_j.mp4"), "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac");
        VideoConverterActivity activity = start("clip_j.mp4");
        // The refusal is a plain AlertDialog, so it is read as the latest dialog and not as a
        // fragment.
        AlertDialog attention = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(attention.isShowing());
        assertEquals(activity.getString(R.string.no_video_found_in_the_file),
                ((TextView) attention.findViewById(android.R.id.message)).getText().toString());
        attention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BatchQueueTest.idle();
        // Pressing OK on the refusal finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuOpensTheFaq() {
        FfmpegClips.videoClip(new File(clips, "clip_g.mp4"));
        VideoConverterActivity activity = start("clip_g.mp4");
        // clickMenuItem calls the activity's options menu handler the way a tap on the menu item
        // would.
        shadowOf(activity).clickMenuItem(R.id.action_open_faq);
        BatchQueueTest.idle();
        // The FAQ must be added under the tag "FAQ_PAGE" and its dialog must be showing.
        Fragment faq = activity.getSupportFragmentManager().findFragmentByTag("FAQ_PAGE");
        assertTrue(faq instanceof FaqDialogFragment && ((DialogFragment) faq).getDialog().isShowing());
    }

    /** Edits a row of the open track sheet in its metadata dialog and presses OK. */
    private static AlertDialog editRow(VideoConverterActivity activity, int row, String title, String language) {
        RecyclerView rows = shown(activity, BottomListDialog.class).getDialog().findViewById(R.id.bottomListRecycler);
        // The row's view holder exists only once the list has laid it out, hence the wait.
        BatchQueueTest.await(() -> rows.findViewHolderForAdapterPosition(row) != null, 5000);
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnEdit).performClick();
        BatchQueueTest.idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title)).setText(title);
        ((EditText) edit.findViewById(R.id.et_language)).setText(language);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is returned so callers can check whether OK closed it (accepted) or left it
        // showing (refused).
        return edit;
    }

    /** "Add" in the open track sheet, and the system's document picker hands back the file. */
    private static void pickDocument(VideoConverterActivity activity, File file) {
        // The Add button of the open sheet.
        shown(activity, BottomListDialog.class).getDialog().findViewById(R.id.custom_event_button).performClick();
        BatchQueueTest.idle();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must ask for a document through ACTION_OPEN_DOCUMENT; the result is sent back
        // to the activity only after this check.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A clip with two audio tracks: mono (eng), then stereo (fre). */
    private void twoTrackClip(String name) {
        // -ac:a:1 2 makes only the second track stereo, so the tracks can be told apart by
        // channels, and -shortest cuts all streams to 2 s.
        FfmpegClips.make(new File(clips, name),
                "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=1000:duration=2",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-ac:a:1", "2", "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fre", "-shortest");
    }

    /** Opens the advanced options (codecs, fps, tracks, rotation) as the user does, if closed. */
    private static VideoConverterActivity advanced(VideoConverterActivity activity) {
        // The switch toggles, so tapping it when the group is already open would close it; it is
        // tapped only when the group is hidden.
        if (activity.findViewById(R.id.advanced_group).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.advance_switch).performClick();
            BatchQueueTest.idle();
        }
        return activity;
    }

    /** The purchase prompt shows the given message; the user closes it. */
    private static void closePrompt(VideoConverterActivity activity, int message) {
        // The prompt can show in either of two containers; whichever one is visible is the one
        // checked and closed.
        View prompt = activity.findViewById(R.id.purchase_prompt_container).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.purchase_prompt_container) : activity.findViewById(R.id.purchase_prompt_container_v2);
        assertEquals("the purchase prompt is shown", View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(message), text(prompt, R.id.tv_purchase_prompt_title));
        prompt.findViewById(R.id.ib_close_btn).performClick();
        pause();
        // After the close tap and a pause the prompt must be gone, so it cannot hide the next tap.
        assertEquals(View.GONE, prompt.getVisibility());
    }

    private void subscribe() {
        // Profiles and extra tracks are for subscribers: a purchase recorded by the billing stand-in's test hook.
        BillingManager.getInstance().getBillingClient(app);
        BillingClient.recordTestPurchase("monthly_pack_with_trial");
        BatchQueueTest.idle();
        assertEquals(User.Type.SUBSCRIBED, User.instance.getType());
    }

    /** The next started activity if it is of the given type; other started activities are dropped. */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // A started activity of another type is taken off the queue so the next poll sees the one
        // after it; null tells await to keep polling.
        if (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            return null;
        }
        return intent;
    }

    // ---- helpers ----

    /** The picker's hand-off for clips in the clip folder, then the screen, until its probe has filled it. */
    private VideoConverterActivity start(String... names) {
        // The hand-off names the picked clips inside the clip folder.
        PickedFiles.pick(false, clips, names);

        Intent intent = new Intent(app, VideoConverterActivity.class)
                .putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
        // setup() runs the activity through create, start, resume and its first layout.
        ActivityController<VideoConverterActivity> c = Robolectric.buildActivity(VideoConverterActivity.class, intent).setup();
        controllers.add(c);
        VideoConverterActivity activity = c.get();
        // the probe fills the target resolution of one clip; several clips start at "Original"
        BatchQueueTest.await(() -> text(activity, R.id.resolution_selector2).matches(names.length > 1 ? "Original" : "\\d+P"), 30000);
        pause();
        return activity;
    }

    private static String text(VideoConverterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The screens ignore a second tap within a second of the first; a user's pause. */
    private static void pause() {
        // 1100 ms is just over the one-second window in which a second tap is ignored, and idling
        // the main looper runs the posted UI work in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The showing dialog fragment of the given type, also among the fragments' own children. */
    private static <T extends DialogFragment> T shown(VideoConverterActivity activity, Class<T> type) {
        return shown(activity.getSupportFragmentManager(), type);
    }

    private static <T extends DialogFragment> T shown(FragmentManager manager, Class<T> type) {
        // The search is depth first over the fragment tree; the first showing match wins.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) return type.cast(f);
            // Only added fragments are searched for children, since getChildFragmentManager throws
            // for a fragment without a host.
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Clicks the row of the open option sheet whose name (or resolution) is {@code entry}. */
    private static void choose(VideoConverterActivity activity, String entry) {
        BatchQueueTest.await(() -> shown(activity, BottomListDialog.class) != null, 5000);
        RecyclerView rv = shown(activity, BottomListDialog.class).getDialog().findViewById(R.id.bottomListRecycler);
        List<StreamItem> items = ((BottomListAdapter) rv.getAdapter()).getItems();
        int index = -1;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Rows without a name, such as resolutions, are matched by their resolution label.
            String name = items.get(i).getName() != null ? items.get(i).getName() : items.get(i).getResolution().getLabel();
            names.append('[').append(name).append(']');
            // The match is case-insensitive on the trimmed name, and the first match wins when
            // names repeat.
            if (index < 0 && entry.equalsIgnoreCase(name.trim())) index = i;
        }
        // On a miss, the message lists every row as "[name]" to show what the sheet offered.
        assertTrue("no entry " + entry + " in " + names, index >= 0);
        // Rows off screen have no view holder, so the list is scrolled to the row and laid out
        // before the click.
        rv.scrollToPosition(index);
        BatchQueueTest.idle();
        int at = index;
        BatchQueueTest.await(() -> rv.findViewHolderForAdapterPosition(at) != null, 5000);
        rv.findViewHolderForAdapterPosition(at).itemView.performClick();
        pause();
    }

    /** Convert, name the output in the options dialog, "Start now", and run the job the screen hands on. */
    private File convert(VideoConverterActivity activity, String name, String extension) {
        activity.findViewById(R.id.convert_btn).performClick();
        BatchQueueTest.await(() -> shown(activity, ConversionOptionsDialog.class) != null, 5000);
        DialogFragment options = shown(activity, ConversionOptionsDialog.class);
        ((EditText) options.getDialog().findViewById(R.id.et_file_name)).setText(name);
        options.getDialog().findViewById(R.id.btn_start_now).performClick();
        // Start now hands the job to a service; it is started by hand because Robolectric only
        // records the intent.
        BatchQueueTest.await(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        BatchQueueTest.startStartedService(app);
        // The output path is built the way the app builds it: the movies folder plus the
        // converter's relative path for this name and extension.
        File out = new File(AppConstants.moviesDir
                + FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, name, "." + extension));
        BatchQueueTest.await(() -> BatchProcessManager.getInstance().isComplete(), 60000);
        for (BatchProcess p : BatchProcessManager.getInstance().getAllProcesses())
            assertEquals(p.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, p.getStatusCode());
        return out;
    }
}
