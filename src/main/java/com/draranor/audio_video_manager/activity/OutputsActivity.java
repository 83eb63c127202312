/*
 * Shows the app's output files in tabbed pages and lets the user play, share or delete them, one
 * at a time through an item menu or in bulk through a toolbar action mode. Tabs are built only
 * after storage permission is granted, and the starting tab comes from a FOCUSED_TAB extra or from
 * the most recently used processor. MediaPickerListener callbacks drive selection. Selection state
 * lives in the selectedItems LiveData and the inSelectionMode flag. A long click starts the action
 * mode and its destruction clears both, with EventBus posts announcing each change. Deletion runs
 * on a background thread and then posts back to refresh. Ads load after a delay for users who are
 * neither subscribed nor ad-free.
 */
package com.draranor.audio_video_manager.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.module.StoragePermissionActivity;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.constants.LayoutMode;
import com.brarazo.mediapicker.domain.constants.MediaType;
import com.brarazo.mediapicker.domain.constants.SelectionModeStatus;
import com.brarazo.mediapicker.domain.constants.SortMode;
import com.brarazo.mediapicker.domain.constants.SortOrder;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.core.listeners.MediaPickerListener;
import com.brarazo.mediapicker.presentation.fragments.medialist.MediaListFragment;

import androidx.documentfile.provider.DocumentFile;

import org.greenrobot.eventbus.EventBus;

import app.common.core.adapters.MediaPagerAdapter;
import app.notification.ConfirmCallback;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.ConverterTypes;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OutputsActivity extends StoragePermissionActivity
        implements MediaPickerListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MediaPagerAdapter pagerAdapter;
    private boolean inSelectionMode = false;
    /**
     * Set when the action mode is created and cleared when it is destroyed; finishing it is how
     * selection mode is left.
     */
    private ActionMode actionMode;
    /**
     * Current multi-select list, exposed through getSelectedItems; it is null until the first
     * write, so every reader substitutes an empty list. Readers cast its value to ArrayList, and
     * every write shown here stores an ArrayList.
     */
    private MutableLiveData<List<FilterOption>> selectedItems = new MutableLiveData<>(); //LiveData
    /**
     * Created lazily by getProgressDialog and reused for every delete.
     */
    private ProgressDialog progressDialog;
    private AdLoader adLoader;

    /**
     * Also makes the remove-ad button visible; onCreate stores the returned bottom container as
     * the ad holder.
     */
    @Override
    protected LinearLayout showAdHolder() {
        bindRemoveAdButton(View.VISIBLE);
        return findViewById(R.id.ad_holder_bottom);
    }

    @Override
    public void onStoragePermissionGranted() {
        // Tabs are built only once permission is granted; on denial the screen backs out instead.
        setupTabs();
    }

    @Override
    public void onStoragePermissionDenied() {
        onBackPressed();
    }

    @Override
    protected void onAdsReady() {

    }

    private void setupTabs() {
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);
        // Tab mode comes from ConverterTypes; with only one type the strip is hidden, but the
        // pager is still set up.
        tabLayout.setTabMode(ConverterTypes.getLayoutMode());

        if (!ConverterTypes.hasMultipleTypes()) {
            tabLayout.setVisibility(View.GONE);
        }
        setupPager(viewPager);
    }

    /**
     * Adds one title per converter type, so tab order follows getVideoConverterTitleResIds. Up to
     * three pages on each side of the current one are kept alive rather than recreated when
     * swiping.
     */
    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), this);
        for (Integer id : ConverterTypes.getVideoConverterTitleResIds()) {
            pagerAdapter.addTitle(getResources().getString(id));
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        setFocusedTab();
    }

    /**
     * Maps a ProcessorType to a tab by reducing both sides to letters and comparing them without
     * case. For example, VIDEO_CONVERTER becomes "videoconverter", and a title such as "Video
     * Converter" becomes "VideoConverter", which matches. If no title matches, tab 0 is used.
     */
    private int getFocusedTabIndex() {
        ProcessorsFactory.ProcessorType param = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;
        // When extras exist but hold no FOCUSED_TAB, param becomes null and the recent processor
        // is not consulted. A value of another type throws ClassCastException, which is swallowed
        // and leaves the AUDIO_CUTTER default.
        try {
            if (getIntent().getExtras() != null) {
                param = (ProcessorsFactory.ProcessorType)
                        getIntent().getExtras().get("FOCUSED_TAB");

            } else {
                param = AppPrefs.getRecentProcessor(this);
            }
        } catch (Exception ignored) {

        }
        if (param == null) {
            param = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;
        }
        String activeTabKey = param.name().replace("_", "").toLowerCase(Locale.US);
        List<Integer> tabList = ConverterTypes.getVideoConverterTitleResIds();
        int tabPos = 0;
        for (int i = 0; i < tabList.size(); i++) {
            String tabKey = getString(tabList.get(i)).replaceAll("[^a-zA-Z]", "");
            if (tabKey.equalsIgnoreCase(activeTabKey)) {
                tabPos = i;
                break;
            }
        }
        return tabPos;

    }

    private void setFocusedTab() {
        viewPager.setCurrentItem(getFocusedTabIndex());
    }

    /**
     * Removes the item matched by URI string. Emptying the selection finishes the action mode,
     * whose destroy callback resets all selection state.
     */
    @Override
    public void onItemUnselected(FilterOption filterOption) {
        if (inSelectionMode) {
            ArrayList<FilterOption> selectedMediaItems = (ArrayList<FilterOption>) selectedItems.getValue();
            if (selectedMediaItems == null) {
                selectedMediaItems = new ArrayList<>();
            }
            int existingItemIndex = indexOfItem(selectedMediaItems, filterOption);
            if (existingItemIndex >= 0) {
                selectedMediaItems.remove(existingItemIndex);
            }
            selectedItems.setValue(selectedMediaItems);
            if (selectedMediaItems.size() == 0) {
                if (actionMode != null)
                    actionMode.finish();
            }
        }
    }

    /**
     * Returns the first index whose URI string equals the item's, or -1 if none does.
     */
    private int indexOfItem(List<FilterOption> selectedMediaItems, FilterOption item) {
        for (int i = 0; i < selectedMediaItems.size(); i++) {
            FilterOption currentItem = selectedMediaItems.get(i);
            if (currentItem.getUriString().equals(item.getUriString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false when already selecting. Otherwise the flag is set before onItemClick runs at
     * the end, so the pressed item is added as the first selection instead of being opened.
     */
    @Override
    public boolean onItemLongClick(FilterOption mediaItem) {
        if (inSelectionMode) {
            return false;
        }
        inSelectionMode = true;
        EventBus.getDefault().post(SelectionModeStatus.IN_SELECTION_MODE);
        toolbar.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.output_menu, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_delete) {
                    confirmDelete(selectedItems.getValue());
                } else if (itemId == R.id.action_share) {
                    shareItems(selectedItems.getValue());
                } else if (itemId == R.id.action_select_all) {
                    selectAllItems();
                }
                return true;
            }

            // Runs however the mode ends (back, done, or actionMode.finish() after a share, a
            // delete or an emptied selection) and resets the flag, the list and the reference.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                inSelectionMode = false;
                EventBus.getDefault().post(SelectionModeStatus.NOT_SELECTION_MODE);
                selectedItems.setValue(new ArrayList<>());
                actionMode = null;
            }
        });
        onItemClick(mediaItem);
        return true;
    }

    /**
     * Casts the current page's fragment and merges all its items through onItemsSelected. Any
     * failure, such as another fragment type or a missing page, is recorded to Crashlytics and
     * shown as a toast.
     */
    private void selectAllItems() {
        try {

            MediaListFragment currentFragment = (MediaListFragment) pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
            onItemsSelected(currentFragment.getItems());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppHelper.showToast(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
        }
    }

    /**
     * A null list does nothing.
     */
    private void shareItems(List<FilterOption> selectedMediaItems) {
        if (selectedMediaItems == null)
            return;

        try {
            ArrayList<Uri> uris = new ArrayList<>();
            int counter = 0;
            for (int i = 0; i < selectedMediaItems.size(); i++) {
                uris.add(Uri.parse(selectedMediaItems.get(i).getUriString()));
                if (selectedMediaItems.get(i) instanceof AudioItem) {
                    counter++;
                }
            }

            String mimeType = counter == selectedMediaItems.size() ? "audio/*" : "video/*";
            AppHelper.shareFiles(this, uris, mimeType);
        } catch (Exception e) {

        }
        // The action mode is finished even when building the share failed.
        if (actionMode != null) {
            actionMode.finish();
        }

    }

    /**
     * The message names the count only for more than one item. Deletion starts after confirmation,
     * on a thread named DeleteOutputs, with the progress dialog shown first.
     */
    private void confirmDelete(List<FilterOption> selectedMediaItems) {
        if (selectedMediaItems == null) {
            return;
        }
        String msg = getString(R.string.delete_file_msg);
        if (selectedMediaItems.size() > 1) {
            msg = getString(R.string.delete_files_confirmation, selectedMediaItems.size());
        }
        AppHelper.showConfirmDialog(this, null,
                getString(R.string.delete_file), msg, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        try {
                            showProgress();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < selectedMediaItems.size(); i++) {
                                        FilterOption currentItem = selectedMediaItems.get(i);
                                        try {
                                            // Deletion goes through the content resolver first;
                                            // any exception from it falls through to the
                                            // document-file path below.
                                            getContentResolver().delete(Uri.parse(currentItem.getUriString()), null, null);
                                        } catch (Exception e) {
                                            // Fall back to deleting through the document file of the item's folder
                                            try {
                                                // With a folder path ending in a slash,
                                                // "/storage/x/Out/" plus "a.mp4" gives
                                                // "/storage/x/Out/a.mp4". The parent is then
                                                // "/storage/x/Out" and the folder name is "Out",
                                                // which is looked up together with the file name.
                                                String currentItemLocationPath = currentItem.getFolderPath() + currentItem.getFileName();
                                                int lastSlashIndex = currentItemLocationPath.lastIndexOf("/");
                                                String parentFolderPath = currentItemLocationPath.substring(0, lastSlashIndex);
                                                int parentFolderLastSlashIndex = parentFolderPath.lastIndexOf("/");
                                                String currentFolderName = parentFolderPath.substring(parentFolderLastSlashIndex + 1);
                                                DocumentFile documentFile = AppHelper.getOutputDocumentFile(OutputsActivity.this,
                                                        currentItem.getFileName(),
                                                        currentFolderName);
                                                if (documentFile != null && documentFile.exists()) {
                                                    documentFile.delete();
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }

                                    }
                                    // Back on the main thread half a second later, the dialog is
                                    // dismissed, selection mode is ended, and BY_DATE_MODIFIED is
                                    // posted on EventBus, the same mode getSortMode reports.
                                    getUiHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            if (actionMode != null) {
                                                actionMode.finish();
                                            }
                                            EventBus.getDefault().post(SortMode.BY_DATE_MODIFIED);
                                        }
                                    }, 500L);
                                }
                            });
                            thread.setName("DeleteOutputs");
                            thread.start();
                        } catch (Exception ignored) {

                        }
                    }
                });
    }

    @Override
    public void onItemsUnselected(List<? extends FilterOption> items) {

    }

    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = AppHelper.createProgressDialog(OutputsActivity.this);
        }
        return progressDialog;
    }

    /**
     * Showing the dialog is skipped once the activity is finishing or destroyed.
     */
    private void showProgress() {
        if (!isFinishing() && !isDestroyed()) {
            getProgressDialog().show();
        }
    }

    private void dismissProgressDialog() {
        getProgressDialog().dismiss();
    }

    /**
     * removeAll then addAll keeps one copy of each item by equals and moves the items to the end;
     * for example, [A,B] with [B,C] becomes [A,B,C]. This matches by equals, while indexOfItem
     * matches by URI string.
     */
    @Override
    public void onItemsSelected(List<? extends FilterOption> items) {
        ArrayList<FilterOption> currentSelection = (ArrayList<FilterOption>) selectedItems.getValue();
        if (currentSelection == null) {
            currentSelection = new ArrayList<>();
        }
        currentSelection.removeAll(items);
        currentSelection.addAll(items);
        selectedItems.setValue(currentSelection);
    }

    /**
     * Reports false to the picker; deletion here goes through the menus that this activity
     * handles.
     */
    @Override
    public boolean isDeleteEnabled() {
        return false;
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.LIST;
    }

    private boolean isAdFreeUser() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    private boolean isSubscribedUser() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    @Override
    public SortOrder getSortOrder() {
        return SortOrder.DESC;
    }

    @Override
    public MediaType getMediaType() {
        return null;
    }

    @Override
    public SortMode getSortMode() {
        return SortMode.BY_DATE_MODIFIED;
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return true;
    }

    @Override
    public boolean isItemMenuEnabled() {
        return true;
    }

    /**
     * In selection mode a click appends the item to the selection; otherwise it opens the file.
     */
    @Override
    public void onItemClick(FilterOption mediaItem) {
        if (inSelectionMode) {
            ArrayList<FilterOption> selectedMediaItems = (ArrayList<FilterOption>) selectedItems.getValue();
            if (selectedMediaItems == null) {
                selectedMediaItems = new ArrayList<>();
            }
            selectedMediaItems.add(mediaItem);
            selectedItems.setValue(selectedMediaItems);
        } else {
            openItem(mediaItem);
        }
    }

    /**
     * Wraps the item in a one-element list so the bulk share and delete paths are reused.
     * Unrecognised ids return false, leaving the click unhandled.
     */
    @Override
    public boolean onItemMenuClick(FilterOption filterOption, MenuItem menuItem) {
        ArrayList<FilterOption> listOfItem = new ArrayList<>();
        listOfItem.add(filterOption);
        int id = menuItem.getItemId();
        if (id == R.id.action_play) {
            openItem(filterOption);
        } else if (id == R.id.action_share) {
            shareItems(listOfItem);
        } else if (id == R.id.action_delete) {
            confirmDelete(listOfItem);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPickerClosed() {

    }

    @Override
    public boolean isInSelectionMode() {
        return inSelectionMode;
    }

    @Override
    public LiveData<List<FilterOption>> getSelectedItems() {
        return selectedItems;
    }

    private void openItem(FilterOption item) {
        String mimeType = item instanceof AudioItem ? "audio/*" : "video/*";
        AppHelper.viewMediaFile(this, Uri.parse(item.getUriString()), mimeType);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "OutputsActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "OutputsActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribedUser());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
        // Below API 23, storage permission is granted at install, so the key is set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FirebaseCrashlytics.getInstance().setCustomKey("HAS_STORAGE_PERMISSION",hasStoragePermission());
        }else {
            FirebaseCrashlytics.getInstance().setCustomKey("HAS_STORAGE_PERMISSION",true);
        }
        setContentView(R.layout.activity_outputs);
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.outputs));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The result arrives through onStoragePermissionGranted, which builds the tabs, or
        // onStoragePermissionDenied, which leaves the screen.
        requestStoragePermission();

        // Ads are shown only when the user is neither subscribed nor ad-free.
        if (!isSubscribedUser() && !isAdFreeUser()) {
            adHolderLayout = showAdHolder();
            loadAdsDelayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate keys so they are refreshed each time the screen returns to the
        // foreground.
        ScreenNavStats.logScreenNavigation(this, "OutputsActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "OutputsActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribedUser());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FirebaseCrashlytics.getInstance().setCustomKey("HAS_STORAGE_PERMISSION",hasStoragePermission());
        }else {
            FirebaseCrashlytics.getInstance().setCustomKey("HAS_STORAGE_PERMISSION",true);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Waits AppConstants.progressThrottleMillis on a handler made during onCreate, then builds the
     * AdLoader around the stored holder, shows the holder and the remove-ad button, and loads the
     * ad.
     */
    private void loadAdsDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader = new AdLoader(OutputsActivity.this, adHolderLayout, OutputsActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                showAd();
            }
        }, AppConstants.progressThrottleMillis);
    }

    /**
     * Load failures are printed and not rethrown, so an ad error does not close the screen.
     */
    private void showAd() {
        try {
            adLoader.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
