/*
 * Feeds a GridView with one cell per ResolveInfo, showing the app's icon and label. A tapped cell
 * is reported to the registered select listeners together with the PackageManager last passed in.
 * updateApps swaps in a new list and manager and asks the grid to rebind. getView then resolves
 * the icon and label for each cell, falling back to resource ids and hiding any cell whose icon or
 * label cannot be resolved.
 */
package app.chooser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppGridAdapter extends BaseAdapter {
    private Context context;
    private PackageManager packageManager;
    private List<ResolveInfo> resolveInfos;

    public interface AppSelectListener{
        void onAppSelected(PackageManager pm, ResolveInfo resolveInfo);
    }

    private Set<AppSelectListener> listeners;

    public AppGridAdapter(Context context){
        resolveInfos = new ArrayList<>();
        listeners = new HashSet<>(1);
        this.context = context;
    }

    public void updateApps(PackageManager pm, List<ResolveInfo> resolveInfo){
        packageManager = pm;
        // The caller's list itself is kept, not a copy, so it should not be changed while the grid
        // shows it without calling updateApps again.
        this.resolveInfos = resolveInfo;
        notifyDataSetChanged();
    }

    public void addListener(AppSelectListener selectListener){
        listeners.add(selectListener);
    }

    public void removeListener(AppSelectListener selectListener){
        listeners.remove(selectListener);
    }

    @Override
    public int getCount() {
        // AppChooserView.showApps passes a null main list on; the grid is then empty.
        return resolveInfos == null ? 0 : resolveInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new cell is inflated only when no view is offered for reuse; icon and label are bound
        // on every call.
        if(view == null) {
            view = inflater.inflate(R.layout.grid_menu_item, null);
        }
        boolean errored = false;
        // This placeholder is replaced by any successful load below; when both loads fail it
        // stays, but the cell is hidden anyway.
        Drawable appIcon = context.getDrawable(R.drawable.app_icon);
        try {
            appIcon = resolveInfos.get(position).loadIcon(packageManager);
        }catch (Exception ex){
            try{ //Backup way
                // ResolveInfo.icon is a resource id, and it is resolved here against this
                // adapter's own context rather than the target app's resources.
                appIcon = context.getDrawable(resolveInfos.get(position).icon);
            }catch (Exception ex2){
                errored = true;
                ex2.printStackTrace();
            }
        }
        String appName = "";
        try {
            appName =  String.valueOf(resolveInfos.get(position).loadLabel(packageManager));
        } catch (Exception ex){
            try{ // Backup way
                appName = context.getString(resolveInfos.get(position).labelRes);
            }catch (Exception ex2){
                errored = true;
                ex2.printStackTrace();
            }
        }
        TextView appNameView = view.findViewById(R.id.app_name);
        ImageView icon = view.findViewById(R.id.app_icon);
        try {
            appNameView.setText(appName);
            icon.setImageDrawable(appIcon);
        } catch (Exception ignored){
        }

        // Visibility is set on both branches because a recycled cell may have been hidden while it
        // showed an earlier, failing item. A hidden cell still counts in getCount.
        if (errored){
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // A fresh listener is bound on each call because the captured position changes when a view
        // is recycled; the item is read from the current list at tap time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(AppSelectListener listener : listeners){
                    listener.onAppSelected(packageManager, resolveInfos.get(position));
                }
            }
        });

        return view;
    }
}
