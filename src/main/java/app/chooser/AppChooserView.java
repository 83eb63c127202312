/*
 * Builds a chooser panel from an inflated layout that holds two app grids, a recommended one and a
 * main one, each backed by its own AppGridAdapter. In showApps the view subscribes itself to those
 * adapters and relays each tapped app to every registered ChooserListener. Callers construct it,
 * place getRootView() in their UI, add listeners and then call showApps. Headers and grids with
 * nothing to show are hidden.
 */
package app.chooser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.draranor.video_converter_compressor.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppChooserView implements AppGridAdapter.AppSelectListener {
    private GridView recommendedGrid;
    private AppGridAdapter recommendedAdapter;
    private GridView appGrid;
    private AppGridAdapter appAdapter;

    private final View rootView;
    private TextView recommendedText;
    private TextView otherText;
    private LayoutInflater inflater;

    public interface ChooserListener{
        void onAppSelected(PackageManager pm, ResolveInfo resolveInfo);
    }

    public AppChooserView(Context context){
        inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so the caller must attach the returned root view
        // itself before anything is visible.
        rootView = inflater.inflate(R.layout.custom_chooser_layout,null,false);

        recommendedGrid = getRootView().findViewById(R.id.recommended_app_grid);
        recommendedAdapter = new AppGridAdapter(getContext4());
        recommendedGrid.setAdapter(recommendedAdapter);

        appGrid = getRootView().findViewById(R.id.app_choice_grid_view);
        appAdapter = new AppGridAdapter(getContext4());
        appGrid.setAdapter(appAdapter);

        recommendedText = getRootView().findViewById(R.id.recommended_text_vew);
        otherText = getRootView().findViewById(R.id.other_text_view);
    }

    private Context getContext4() {
        return getRootView().getContext();
    }


    /**
     * Because this is a set, adding the same listener twice notifies it only once.
     */
    private Set<ChooserListener> listeners = new HashSet<>();

    @Override
    public void onAppSelected(PackageManager pm, ResolveInfo resolveInfo) {
        // Only the main grid's adapter drops this view here, so later taps on the main grid reach
        // no one until showApps subscribes again; the recommended grid keeps relaying.
        appAdapter.removeListener(this);
        for (ChooserListener listener : listeners){
            listener.onAppSelected(pm, resolveInfo);
        }
    }
    public void showApps(PackageManager packageManager, List<ResolveInfo> resolveInfoList, List<ResolveInfo> recommendedResolveInfoList){
        appAdapter.updateApps(packageManager, resolveInfoList);
        appAdapter.addListener(this);
        // With no recommended apps, the 'other' header is hidden as well, which leaves the main
        // grid without a heading. Nothing here sets these views back to visible, so a later call
        // with a non-empty list leaves them hidden.
        if(recommendedResolveInfoList == null || recommendedResolveInfoList.isEmpty()){
            recommendedGrid.setVisibility(View.GONE);
            recommendedText.setVisibility(View.GONE);
            otherText.setVisibility(View.GONE);
        }
        else {
            recommendedAdapter.updateApps(packageManager, recommendedResolveInfoList);
            recommendedAdapter.addListener(this);
        }
        if(resolveInfoList == null || resolveInfoList.isEmpty()){
            otherText.setVisibility(View.GONE);
            appGrid.setVisibility(View.GONE);
        }
    }
    public View getRootView(){
        return rootView;
    }

    public void addListener(ChooserListener listener){
        listeners.add(listener);
    }

    public void removeListener(ChooserListener listener){
        listeners.remove(listener);
    }
}
