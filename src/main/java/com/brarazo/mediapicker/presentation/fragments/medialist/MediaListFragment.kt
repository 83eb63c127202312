package com.brarazo.mediapicker.presentation.fragments.medialist

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarazo.mediapicker.core.listeners.MediaPickerListener
import com.brarazo.mediapicker.domain.constants.LayoutMode
import com.brarazo.mediapicker.domain.constants.MediaType
import com.brarazo.mediapicker.domain.constants.SelectionModeStatus
import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.output.OutputMediaRepository
import com.draranor.video_converter_compressor.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One list of media store items: every item in the folder given to newInstance (all folders when
 * it is null), of the host's media type (audio and video when that is null), sorted as the host
 * says. The host is the listener set with setListener, else the parent fragment or the activity
 * when they implement MediaPickerListener. Taps, long presses and item menu entries go to the
 * host, and the host's selected items are marked while it is in selection mode.
 *
 * The list reloads when a SortMode is posted on the EventBus, and redraws its marks when a
 * SelectionModeStatus is posted.
 */
class MediaListFragment : Fragment() {

    private var listener: MediaPickerListener? = null
    private val items = ArrayList<FilterOption>()
    private var adapter: MediaListAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var loadingView: ProgressBar? = null
    private var executor: ExecutorService? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Only the newest load may fill the list; older ones still running are dropped.
    private var loadGeneration = 0

    fun setListener(listener: MediaPickerListener) {
        this.listener = listener
    }

    private fun host(): MediaPickerListener? =
        listener ?: (parentFragment as? MediaPickerListener) ?: (activity as? MediaPickerListener)

    /**
     * A copy of the items shown now.
     */
    fun getItems(): List<FilterOption> = ArrayList(items)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.picker_fragment_media_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.rv_picker_media)
        emptyView = view.findViewById(R.id.tv_picker_empty)
        loadingView = view.findViewById(R.id.pb_picker_loading)
        val listAdapter = MediaListAdapter { host() }
        adapter = listAdapter
        recyclerView?.adapter = listAdapter
        applyLayoutMode()
        host()?.getSelectedItems()?.observe(viewLifecycleOwner) { selected ->
            listAdapter.setSelected(selected.orEmpty())
        }
        reload()
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        loadGeneration++
        recyclerView = null
        emptyView = null
        loadingView = null
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        executor?.shutdownNow()
        executor = null
        if (activity?.isFinishing == true) host()?.onPickerClosed()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectionModeChanged(status: SelectionModeStatus) {
        adapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSortModeChanged(mode: SortMode) {
        reload(mode)
    }

    /**
     * Shows rows or a grid, as the host's layout mode says.
     */
    fun applyLayoutMode() {
        val list = recyclerView ?: return
        val listAdapter = adapter ?: return
        val mode = host()?.getLayoutMode() ?: LayoutMode.LIST
        listAdapter.layoutMode = mode
        list.layoutManager = if (mode == LayoutMode.GRID) {
            GridLayoutManager(list.context, GRID_COLUMNS)
        } else {
            LinearLayoutManager(list.context)
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Queries the media store again on a worker thread. A null mode uses the host's sort mode.
     */
    fun reload(mode: SortMode? = null) {
        val host = host() ?: return
        val context = context?.applicationContext ?: return
        if (view == null) return
        val query = MediaQuery(
            folderFilter = arguments?.getString(ARG_FOLDER),
            sortMode = mode ?: host.getSortMode(),
            sortOrder = host.getSortOrder(),
        )
        val mediaType = host.getMediaType()
        val generation = ++loadGeneration
        loadingView?.visibility = View.VISIBLE
        val worker = executor ?: Executors.newSingleThreadExecutor().also { executor = it }
        worker.execute {
            val repository = OutputMediaRepository(context)
            val found = ArrayList<FilterOption>()
            var complete = true
            if (mediaType != MediaType.AUDIO) repository.getVideos(listOf(query)).let {
                if (it !is FetchResult.FetchSuccess) complete = false
                collect(it, found)
            }
            if (mediaType != MediaType.VIDEO) repository.getAudios(listOf(query)).let {
                if (it !is FetchResult.FetchSuccess) complete = false
                collect(it, found)
            }
            mainHandler.post {
                if (generation == loadGeneration) {
                    if (complete) onLoaded(found) else onLoadFailed()
                }
            }
        }
    }

    private fun collect(result: FetchResult<List<FilterOption>>, into: MutableList<FilterOption>) {
        if (result is FetchResult.FetchSuccess) into.addAll(result.data)
    }

    // A query failed: the current list and the host's selection are kept as they are.
    private fun onLoadFailed() {
        loadingView?.visibility = View.GONE
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onLoaded(found: List<FilterOption>) {
        items.clear()
        items.addAll(found)
        adapter?.setItems(found)
        loadingView?.visibility = View.GONE
        emptyView?.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
        // Selected items that are no longer listed (deleted, moved) are unselected.
        val host = host() ?: return
        val gone = host.getSelectedItems().value.orEmpty().filter { it !in found }
        if (gone.isNotEmpty()) host.onItemsUnselected(gone)
    }

    companion object {
        private const val ARG_FOLDER = "media_list_folder"
        private const val GRID_COLUMNS = 3

        /**
         * folder is matched against the end of each item's folder path, e.g.
         * "/Video_Converter/VideoConverter/"; null lists every folder.
         */
        @JvmStatic
        fun newInstance(folder: String?): MediaListFragment = MediaListFragment().apply {
            arguments = Bundle().apply { putString(ARG_FOLDER, folder) }
        }
    }
}
