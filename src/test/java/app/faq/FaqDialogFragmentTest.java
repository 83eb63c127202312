/*
 * Opens the main menu activity, fires the FAQ item of its navigation drawer, and checks that
 * FaqDialogFragment lists one row per entry of the faq_data JSON. Each row is numbered from 1 and
 * starts with its answer collapsed. Tapping the second row expands its steps in order as rendered
 * HTML while the first row stays collapsed, and the close button removes the fragment. Time is
 * advanced with idleFor on the main looper rather than with real sleeps.
 */
package app.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.video_converter_compressor.R;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The FAQ dialog as the main menu's drawer opens it lists the entries of the string faq_data.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqDialogFragmentTest {

    /**
     * Moves the paused main looper's clock forward by millis, running the posted and delayed tasks
     * that fall due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * RecyclerView binds only rows on screen, so the list is scrolled to the position and idled
     * before its holder is fetched; a null holder fails with the row index.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    @Test
    public void listsTheEntriesOfFaqDataAndOpensAnAnswerOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is stored before the activity is built.
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        OptionSelectorActivity menu = Robolectric.buildActivity(OptionSelectorActivity.class,
                new Intent(app, OptionSelectorActivity.class)).setup().get();
        idle(2000);
        NavigationView nav = menu.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.action_faq, 0));
        idle(500);
        FaqDialogFragment faq = (FaqDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("FAQ_PAGE");
        RecyclerView list = faq.getDialog().findViewById(R.id.recyclerView);

        JSONArray data = new JSONArray(app.getString(R.string.faq_data));
        // At least two entries are needed because the tap check uses index 1.
        assertTrue(data.length() > 1);
        assertEquals(data.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < data.length(); i++) {
            View item = row(list, i);
            String question = ((TextView) item.findViewById(R.id.question_view)).getText().toString();
            // Rows read "n. question" with n starting at 1; tabs in the shown text become spaces
            // before the comparison.
            assertEquals((i + 1) + ". " + data.getJSONObject(i).getString("question"),
                    question.replace('\t', ' '));
            assertEquals(View.GONE, item.findViewById(R.id.ans_container).getVisibility());
        }

        // A tap opens that entry's steps, in order.
        JSONObject second = data.getJSONObject(1);
        // The row is fetched again after the click, because expanding may bind it to a different
        // view.
        row(list, 1).performClick();
        idle(500);
        ViewGroup answer = row(list, 1).findViewById(R.id.ans_container);
        assertEquals(View.VISIBLE, answer.getVisibility());
        JSONArray steps = second.getJSONArray("steps");
        assertEquals(steps.length(), answer.getChildCount());
        for (int s = 0; s < steps.length(); s++) {
            // Step texts are stored as HTML, so each is compared with its rendered plain text.
            assertEquals(Html.fromHtml(steps.getJSONObject(s).getString("text")).toString(),
                    ((TextView) answer.getChildAt(s).findViewById(R.id.step_text)).getText().toString());
        }
        // Opening one entry leaves the others collapsed.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ans_container).getVisibility());

        faq.getDialog().findViewById(R.id.faq_dialog_close).performClick();
        idle(100);
        assertFalse(faq.isAdded());
    }
}
