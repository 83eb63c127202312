package com.brarazo.mediapicker.presentation.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brarazo.mediapicker.core.SortSettings
import com.brarazo.mediapicker.core.listeners.MediaPickerListener
import com.brarazo.mediapicker.domain.constants.LayoutMode
import com.brarazo.mediapicker.domain.constants.MediaType
import com.brarazo.mediapicker.domain.constants.PermissionStatus
import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.constants.SortOrder
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.domain.usecase.media.MediaInfoFetcher
import com.brarazo.mediapicker.domain.usecase.media.VideoInfoFetcher
import com.brarazo.mediapicker.output.FileSource
import com.brarazo.mediapicker.presentation.fragments.medialist.MediaListFragment
import com.draranor.video_converter_compressor.R

/**
 * Picks input media: lists the device's audio or video (getMediaType) from the media store once
 * the subclass reports the storage permission as GRANTED, and also takes files from the system
 * document picker (browse button). A tap calls onMediaSelected. Without multi-select that goes on
 * to proceedWithMedia at once; with it the item joins the selection, a tap on a selected item
 * removes it, and the proceed button hands the selection to proceedWithMedia. The selection bar
 * shows in batch mode while something is selected.
 *
 * The subclass's mode answers (getMediaType, getLayoutMode, isMultiSelectEnabled,
 * isBatchModeEnabled) are only asked after onCreate has finished.
 */
abstract class MediaFilePickerActivity :
    BaseBindingActivity<MediaFilePickerBinding>({ MediaFilePickerBinding.inflate(it) }),
    MediaPickerListener {

    private var layoutMode: LayoutMode = LayoutMode.GRID
    private val selection = MutableLiveData<List<FilterOption>>(emptyList())
    private val fileSource by lazy { FileSource(applicationContext) }

    /** Reads an audio item from a picked uri. */
    val audioInfoFetcher: MediaInfoFetcher by lazy { MediaInfoFetcher(fileSource) }

    /** Reads a video item from a picked uri. */
    val videoInfoFetcher: VideoInfoFetcher by lazy { VideoInfoFetcher(fileSource) }

    /** Called with the picked items when the user goes on. */
    abstract fun proceedWithMedia(list: List<FilterOption>)

    override fun onViewReady(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        binding.browseButton.setOnClickListener { openDocumentPicker() }
        binding.proceedButton.setOnClickListener { proceedWithMedia(ArrayList(selection.value.orEmpty())) }
        binding.selectionBar.visibility = View.GONE
        binding.messageView.visibility = View.GONE
        // Observers run from onStart on, after the subclass has read its launch extras.
        selection.observe(this) { updateSelectionBar(it.orEmpty()) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        binding.toolbar.title = getString(
            if (getMediaType() == MediaType.AUDIO) R.string.picker_select_audio else R.string.picker_select_video
        )
    }

    private fun updateSelectionBar(list: List<FilterOption>) {
        binding.selectionBar.visibility =
            if (isBatchModeEnabled() && list.isNotEmpty()) View.VISIBLE else View.GONE
        binding.selectionCount.text = getString(R.string.picker_selected_count, list.size)
    }

    private fun listFragment(): MediaListFragment? =
        supportFragmentManager.findFragmentByTag(TAG_LIST) as? MediaListFragment

    /**
     * GRANTED shows the list (loading it, or reloading it when it is already shown); DENIED hides
     * it and shows the permission message.
     */
    fun setPermissionStatus(status: PermissionStatus) {
        val granted = status == PermissionStatus.GRANTED
        binding.listContainer.visibility = if (granted) View.VISIBLE else View.GONE
        binding.messageView.visibility = if (granted) View.GONE else View.VISIBLE
        if (!granted) {
            binding.messageView.setText(R.string.picker_permission_needed)
            return
        }
        val fragment = listFragment()
        if (fragment == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.picker_list_container, MediaListFragment.newInstance(null), TAG_LIST)
                .commitAllowingStateLoss()
        } else {
            fragment.reload()
        }
    }

    fun setLayoutMode(mode: LayoutMode) {
        layoutMode = mode
        listFragment()?.applyLayoutMode()
    }

    override fun getLayoutMode(): LayoutMode = layoutMode

    override fun getMediaType(): MediaType? = MediaType.VIDEO

    override fun isMultiSelectEnabled(): Boolean = false

    /** A folder view is not offered: the list always shows every folder at once. */
    open fun isFolderViewEnabled(): Boolean = false

    open fun isBatchModeEnabled(): Boolean = false

    fun getSelectedMedia(): LiveData<List<FilterOption>> = selection

    fun clearSelection() {
        runOnUiThread { selection.value = emptyList() }
    }

    private fun updateSelection(change: (MutableList<FilterOption>) -> Unit) {
        runOnUiThread {
            val list = ArrayList(selection.value.orEmpty())
            change(list)
            selection.value = list
        }
    }

    /**
     * May be called off the main thread; the selection changes on the main thread.
     */
    open fun onMediaSelected(item: FilterOption) {
        runOnUiThread {
            if (!isMultiSelectEnabled()) proceedWithMedia(listOf(item))
            else updateSelection { list -> if (item !in list) list.add(item) }
        }
    }

    open fun onMultipleMediaSelected(mediaList: List<FilterOption>) {
        val items = ArrayList(mediaList)
        runOnUiThread {
            if (!isMultiSelectEnabled()) proceedWithMedia(items)
            else updateSelection { list -> items.forEach { if (it !in list) list.add(it) } }
        }
    }

    /**
     * A single uri from the document picker or a share. Returns true when it was handled; when
     * false, its info is read here and it goes to onMediaSelected.
     */
    open fun onUriPicked(uri: Uri): Boolean = false

    /** As onUriPicked, for several uris. */
    open fun onUrisPicked(list: List<Uri>): Boolean = false

    /**
     * Takes uris from outside the picker (a share), as if they were picked in the document picker.
     */
    fun processUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val handled = if (uris.size == 1) onUriPicked(uris[0]) else onUrisPicked(ArrayList(uris))
        if (handled) return
        val worker = Thread {
            val items = uris.mapNotNull { readItem(it) }
            if (items.size == 1) onMediaSelected(items[0])
            else if (items.isNotEmpty()) onMultipleMediaSelected(items)
        }
        worker.name = "PickerUriInfo"
        worker.start()
    }

    private fun readItem(uri: Uri): FilterOption? {
        val result: FetchResult<FilterOption> =
            if (getMediaType() == MediaType.AUDIO) audioInfoFetcher.fetch(uri) else videoInfoFetcher.fetch(uri)
        return (result as? FetchResult.FetchSuccess)?.data
    }

    private fun openDocumentPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (getMediaType() == MediaType.AUDIO) "audio/*" else "video/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiSelectEnabled())
        try {
            startActivityForResult(intent, REQUEST_PICK_MEDIA)
        } catch (e: ActivityNotFoundException) {
            binding.messageView.visibility = View.VISIBLE
            binding.messageView.setText(R.string.picker_no_document_picker)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_MEDIA || resultCode != Activity.RESULT_OK || data == null) return
        val uris = ArrayList<Uri>()
        data.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) } }
        if (uris.isEmpty()) data.data?.let { uris.add(it) }
        processUris(uris)
    }

    // MediaPickerListener for the list fragment.

    override fun onItemClick(item: FilterOption) = onMediaSelected(item)

    override fun onItemLongClick(item: FilterOption): Boolean = false

    override fun onItemUnselected(item: FilterOption) = updateSelection { it.remove(item) }

    override fun onItemsSelected(items: List<FilterOption>) =
        updateSelection { list -> items.forEach { if (it !in list) list.add(it) } }

    override fun onItemsUnselected(items: List<FilterOption>) = updateSelection { it.removeAll(items) }

    override fun onItemMenuClick(item: FilterOption, menuItem: MenuItem): Boolean = false

    override fun onPickerClosed() {
    }

    override fun isDeleteEnabled(): Boolean = false

    override fun isItemMenuEnabled(): Boolean = false

    override fun isInSelectionMode(): Boolean = isMultiSelectEnabled()

    override fun getSortOrder(): SortOrder = SortSettings.sortOrder

    override fun getSortMode(): SortMode = SortSettings.sortMode

    override fun getSelectedItems(): LiveData<List<FilterOption>> = selection

    private companion object {
        const val TAG_LIST = "media_file_picker_list"
        const val REQUEST_PICK_MEDIA = 4301
    }
}
