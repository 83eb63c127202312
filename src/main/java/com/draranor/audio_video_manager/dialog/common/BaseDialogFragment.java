package com.draranor.audio_video_manager.dialog.common;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's own dialog fragments (list and aspect-ratio pickers).
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
