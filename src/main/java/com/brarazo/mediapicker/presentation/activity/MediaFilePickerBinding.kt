/*
 * Inflates the picker layout and looks up the seven views the activity uses. A missing view fails
 * once at inflation rather than later when it is first used.
 */
package com.brarazo.mediapicker.presentation.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.draranor.video_converter_compressor.R

/**
 * View binding for picker_activity_media_file. The layout also holds the app's purchase prompt
 * containers, which the app's picker activity looks up itself.
 */
class MediaFilePickerBinding private constructor(
    private val rootView: View,
    val toolbar: Toolbar,
    val listContainer: View,
    val messageView: TextView,
    val browseButton: View,
    val selectionBar: View,
    val selectionCount: TextView,
    val proceedButton: View,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MediaFilePickerBinding {
            // No parent is given, so the root's layout_ attributes from XML have no parent to
            // apply to here; the activity attaches the root itself.
            val root = inflater.inflate(R.layout.picker_activity_media_file, null, false)
            return MediaFilePickerBinding(
                root,
                root.need(R.id.picker_toolbar),
                root.need(R.id.picker_list_container),
                root.need(R.id.tv_picker_message),
                root.need(R.id.btn_picker_browse),
                root.need(R.id.picker_selection_bar),
                root.need(R.id.tv_picker_selection_count),
                root.need(R.id.btn_picker_proceed),
            )
        }

        /**
         * The exception names the missing view by its resource name, which makes a layout whose
         * ids are out of step easy to trace.
         */
        private fun <T : View> View.need(id: Int): T = findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
    }
}
