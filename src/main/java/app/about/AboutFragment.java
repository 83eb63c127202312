/*
 * Shows the about screen. onCreateView inflates the layout, fills in a version label, makes three
 * text views respond to link taps, and routes clicks from the release-note and home buttons to
 * this fragment. onCreate and onResume both report the screen to ScreenNavStats under one name.
 * The release-note button opens a dialog through AppHelper, and a positive answer there reloads
 * settings. The home button hands control to the host activity's back handling.
 */
package app.about;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;
import app.dialogutils.DialogCallback;
import app.dialogutils.ScreenNavStats;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Three text views hold embedded links that are made tappable below; versionView only shows
     * the version text.
     */
    private TextView ffmpegInfoView, supportView, storeLinksView,versionView;

    private Button releaseNoteButton;
    private View rootView;
    private ImageButton homeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged here and again in onResume; the repeat of the current screen logs nothing.
        ScreenNavStats.logScreenNavigation(getContext(), "AboutFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager, not the inflater, adds the returned
        // view to container.
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ffmpegInfoView = (TextView) rootView.findViewById(R.id.ffmpeg_info);
        supportView = (TextView)rootView.findViewById(R.id.customer_supports);
        storeLinksView = (TextView)rootView.findViewById(R.id.store_links);
        releaseNoteButton = (Button) rootView.findViewById(R.id.release_note_btn);
        releaseNoteButton.setOnClickListener(this);
        homeButton = (ImageButton) rootView.findViewById(R.id.home_btn);
        homeButton.setOnClickListener(this);
        versionView = rootView.findViewById(R.id.version_name);

        // The version text is a fixed literal, not read from the package, so the label changes
        // only when this string is edited.
        String versionName = "1.0.0 | 4";
        String versionStr = "App Version: " + versionName;
        versionView.setText(versionStr);
        // LinkMovementMethod makes taps on link spans in these texts open their targets; without
        // it the links would appear but not respond.
        ffmpegInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        supportView.setMovementMethod(LinkMovementMethod.getInstance());
        storeLinksView.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "AboutFragment");
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so dispatch goes by view id, and any other id is
        // ignored.
        switch(v.getId()) {
            case R.id.release_note_btn:
                showReleaseNotes();
                break;
            case R.id.home_btn:
                goBack();
                break;
        }
    }

    /**
     * Acts like the system back key through the activity; does nothing once the fragment is
     * detached and getActivity returns null.
     */
    private void goBack() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.onBackPressed();
        }
    }

    private void showReleaseNotes() {
        AppHelper.showWhatsNewDialog(getContext(), new DialogCallback() {
            @Override
            public void onPositive() {
                // The context is read when the user confirms, not when the dialog opened; a
                // negative answer does nothing.
                AppHelper.reloadSettings(AboutFragment.this.getContext());
            }

            @Override
            public void onNegative() {

            }
        });
    }
}
