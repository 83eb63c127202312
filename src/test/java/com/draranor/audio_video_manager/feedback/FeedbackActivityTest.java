/*
 * Opens the screen with both feedback extras, fills in email and message, and clicks send twice.
 * The first click must show the minimum-length toast, leave no database file and keep the activity
 * open. The second click finishes the activity, and the single saved entry is read back to confirm
 * that the extras arrive as inputInfo and executedCmd.
 */
package com.draranor.audio_video_manager.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.draranor.video_converter_compressor.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The feedback screen as a failed job opens it (file info and command in the extras): a message of
 * 20 characters or more is saved to the database, a shorter one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void savesAMessageOfTwentyCharactersAndRefusesAShorterOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FeedbackActivity.class)
                .putExtra("file_info_msg_for_feedback", "input.mp3 44100 Hz stereo")
                .putExtra("executed_command_for_feedback", "-i input.mp3 output.wav");
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText email = screen.findViewById(R.id.et_email);
        EditText message = screen.findViewById(R.id.et_message);
        File database = new File(app.getFilesDir(), "firebase-database.json");

        email.setText("user@example.com");
        // With its padding this text is 22 characters, but without it only 18, so the refusal
        // shows the spaces are not counted toward the 20.
        message.setText("  nineteen chars msg  ");
        screen.findViewById(R.id.btn_send).performClick();
        // Idling the main looper lets the posted toast show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.feedback_min_len_msg), ShadowToast.getTextOfLatestToast());
        // No file means the refused message never reached the database write.
        assertFalse(database.exists());
        assertFalse(screen.isFinishing());

        // Exactly 20 characters, the smallest length that is accepted.
        message.setText("twenty characters ok");
        screen.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.feedback_thanks_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        JsonObject root = JsonParser.parseString(
                new String(Files.readAllBytes(database.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Under v4 there is one more keyed level and then a generated key per entry. Both size
        // checks of 1 confirm that a single save happened.
        JsonObject byDate = root.getAsJsonObject("production").getAsJsonObject("feedback")
                .getAsJsonObject("VideoConverter").getAsJsonObject("v4");
        assertEquals(1, byDate.size());
        JsonObject entries = byDate.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(1, entries.size());
        Map.Entry<String, JsonElement> entry = entries.entrySet().iterator().next();
        JsonObject saved = entry.getValue().getAsJsonObject();
        assertEquals("twenty characters ok", saved.get("msg").getAsString());
        assertEquals("user@example.com", saved.get("email").getAsString());
        assertEquals("input.mp3 44100 Hz stereo", saved.get("inputInfo").getAsString());
        assertEquals("-i input.mp3 output.wav", saved.get("executedCmd").getAsString());
    }
}
