package app.update;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.adController.AdConfig;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends Fragment implements View.OnClickListener {

    private UpdateListener listener;
    private View rootView;
    private TextView messageView;
    private Button updateButton;
    private String downloadUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.force_update_layout, container, false);
        messageView = (TextView) rootView.findViewById(R.id.update_msg);
        updateButton = (Button) rootView.findViewById(R.id.update_btn);
        updateButton.setOnClickListener(this);
        loadUpdateInfo();
        return rootView;
    }

    private void loadUpdateInfo() {
        // Falls back to "{}" when the preference is unset. That parses, but getBoolean then throws
        // JSONException, so the message stays as the layout set it and downloadUrl stays null.
        String strUpdateInfo = AppPrefs.getStringPreference(getContext(), AdConfig.emergencyUpdate, "{}");
        JSONObject updateInfo;
        String strMessage;
        String strUpdateLink;
        try {
            updateInfo = new JSONObject(strUpdateInfo);
            // The value is discarded, but a missing or non-boolean flag throws and skips reading
            // the link and message.
            updateInfo.getBoolean(AdConfig.needEmergencyUpdate);
            strUpdateLink = updateInfo.getString(AdConfig.appStoreLink);
            strMessage = updateInfo.getString(AdConfig.updateMessage);
            messageView.setText(strMessage);
            downloadUrl = strUpdateLink;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement UpdateListener throws ClassCastException here when the
        // fragment attaches.
        listener = (UpdateListener) context;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.update_btn:
                // Passes whatever loadUpdateInfo stored, which is null if parsing failed.
                listener.onUpdateClicked(downloadUrl);
        }
    }

    public interface UpdateListener {
        public void onUpdateClicked(String downloadUrl);
    }
}
