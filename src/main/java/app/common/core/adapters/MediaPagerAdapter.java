package app.common.core.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brarazo.mediapicker.core.listeners.MediaPickerListener;
import com.brarazo.mediapicker.presentation.fragments.medialist.MediaListFragment;

import java.util.ArrayList;
import java.util.List;

import app.dialogutils.ConverterTypes;

/**
 * One MediaListFragment page per added title. Page i lists the output folder at index i of
 * ConverterTypes.getDirectoryPaths(), which is paired with the title list by index.
 */
public class MediaPagerAdapter extends FragmentPagerAdapter {

    private final List<String> titles = new ArrayList<>();
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final MediaPickerListener listener;

    public MediaPagerAdapter(FragmentManager fragmentManager, MediaPickerListener listener) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listener = listener;
    }

    public void addTitle(String title) {
        titles.add(title);
        notifyDataSetChanged();
    }

    /**
     * The page fragment at that position, or null while it is not created.
     */
    public Fragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        List<String> folders = ConverterTypes.getDirectoryPaths();
        String folder = position < folders.size() ? folders.get(position) : null;
        return MediaListFragment.newInstance(folder);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fragment restored by the FragmentManager comes back here too, not through getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof MediaListFragment) {
            ((MediaListFragment) fragment).setListener(listener);
        }
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
