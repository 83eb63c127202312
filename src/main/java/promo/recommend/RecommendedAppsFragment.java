/*
 * Shows up to three recommended apps from a list passed in the arguments, and opens each app or
 * its store page on click. onViewCreated builds the adapter first, then restorePromos reads the
 * list and replaces each app's priority with a stored one. It sorts the list, logs an analytics
 * event for each row shown and hands those rows to the adapter. The stored priority resets to the
 * incoming value whenever an app's version changes, and each click adds one to it.
 */
package promo.recommend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class RecommendedAppsFragment extends Fragment {

    private PromoAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the full sorted list; the adapter shows its first three entries, so a click position
     * indexes the same app here.
     */
    private ArrayList<PromoApp> promos = new ArrayList<>();

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(ViewIds.promoRecyclerView);
        adapter = new PromoAdapter();
        adapter.setOnItemClickListener(new PromoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArrayList<PromoApp> items, int position) {
                // The open count is recorded before opening, and any failure in either step is
                // swallowed so the click simply does nothing.
                try {
                    incrementOpenCount(promos.get(position).getPackageName());
                    openAppOrStore(getActivity(), promos.get(position).getPackageName(), false);
                } catch (Exception ignored){
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the only path that returns false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public static RecommendedAppsFragment newInstance(ArrayList<PromoApp> promoList) {
        RecommendedAppsFragment fragment = new RecommendedAppsFragment();
        Bundle args = new Bundle();
        // Stored under the key that restorePromos reads back.
        args.putSerializable("key_promo_list", promoList);
        fragment.setArguments(args);
        return fragment;
    }

    private static void launchApp(Context context, String packageName) {
        final Intent launchIntent;
        try {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(launchIntent);
        } catch (SecurityException s) {
            Toast.makeText(context, context.getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAppOrStore(Context context, String packageName, boolean forceOpenStore) {
        // Every caller here passes false, so the store opens only for apps that are not installed.
        if (forceOpenStore || !isAppInstalled(context, packageName)) {
            Bundle bundle = new Bundle();
            bundle.putString("install", buildReferrer(packageName));
            FirebaseAnalytics.getInstance(getActivity()).logEvent("AVM_RECOMMENDED_APPS_EVENT", bundle);
            try{
                // The referrer is URL-encoded so its own "=" and "&" stay inside the referrer
                // value rather than becoming extra store URL parameters.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + Uri.encode("utm_source=" + context.getApplicationContext().getPackageName() + "&utm_campaign=recommended-apps"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // CLEAR_TASK only takes effect together with NEW_TASK, so the store opens in a
                // fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(context, context.getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("open", buildReferrer(packageName));
            FirebaseAnalytics.getInstance(getActivity()).logEvent("AVM_RECOMMENDED_APPS_EVENT", bundle);
            launchApp(context, packageName);
        }
    }

    private String priorityKey(String packageName) {
        return packageName + "_priority";
    }

    private void restorePromos(Bundle args) {

        // With no arguments, nothing is shown and the adapter keeps its empty list.
        if(args == null) {
            return;
        }

        promos = (ArrayList<PromoApp>) args.getSerializable("key_promo_list");
        ArrayList<PromoApp> promosDisplayed = new ArrayList<>();

        // Priorities must be synced before sorting, because the comparator reads them.
        for (PromoApp promo : promos) {
            promo.setPriority(syncPromoVersion(promo));
        }

        // Apps that are not installed come first; otherwise lower priority values come first
        Collections.sort(promos, new Comparator<PromoApp>() {
            @Override
            public int compare(PromoApp b1, PromoApp b2) {
                if(isAppInstalled(getActivity(), b1.getPackageName()) || isAppInstalled(getActivity(), b2.getPackageName())) {
                    if(isAppInstalled(getActivity(), b1.getPackageName())) {
                        if(isAppInstalled(getActivity(), b2.getPackageName())) {
                            // Lower values come first: with priorities 1 and 4 this returns -3, so
                            // b1 is placed before b2.
                            return b1.getPriority() - b2.getPriority();
                        }
                        return 1;
                    }
                    return -1;
                }
                return b1.getPriority() - b2.getPriority();
            }
        });

        // Only the first three apps after sorting are logged and shown, or fewer if the list is
        // shorter.
        for(int i = 0; i < Math.min(3, promos.size()); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("displayed", buildReferrer(promos.get(i).getPackageName()));
            FirebaseAnalytics.getInstance(getActivity()).logEvent("AVM_RECOMMENDED_APPS_EVENT", bundle);
            promosDisplayed.add(promos.get(i));
        }

        adapter.setItems(promosDisplayed);

    }

    private String buildReferrer(String packageName) {
        if(packageName == null) {
            return "refer_null";
        }
        // Lowercases first, then turns every non-alphanumeric character into "_", so "Com.Foo-Bar"
        // becomes "refer_com_foo_bar".
        return "refer_" + packageName.toLowerCase(Locale.US).replaceAll("[^a-zA-Z0-9]", "_");
    }

    private static SharedPreferences getPromoPrefs(Context context) {
        return context.getSharedPreferences("app_promo_shared_pref", Context.MODE_PRIVATE);
    }

    /**
     * The stored version defaults to 0. When the incoming version differs, both the version and
     * the incoming priority are written, wiping any click count. For example, stored version 1
     * with priority 5 plus incoming version 2 with priority 0 returns 0. With the same version,
     * the clicked-up value 5 is returned.
     */
    private int syncPromoVersion(PromoApp promoApp) {
        SharedPreferences prefs = getPromoPrefs(getContext());
        final int prevVersion = prefs.getInt(versionKey(promoApp.getPackageName()), 0);
        if (promoApp.getVersion() != prevVersion) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(versionKey(promoApp.getPackageName()), promoApp.getVersion());
            editor.putInt(priorityKey(promoApp.getPackageName()), promoApp.getPriority());
            editor.commit();
        }
        return prefs.getInt(priorityKey(promoApp.getPackageName()), 0);
    }

    private String versionKey(String packageName) {
        return packageName + "_version";
    }

    /**
     * Each click adds one to the stored priority, which pushes the app later in the sort on the
     * next load.
     */
    private void incrementOpenCount(String packageName) {
        SharedPreferences prefs = getPromoPrefs(getContext());
        final int prevOpens = prefs.getInt(priorityKey(packageName), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(priorityKey(packageName), prevOpens + 1);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.promoFragmentLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both refer to view-bound objects, so they are dropped with the view and rebuilt in
        // onViewCreated.
        adapter = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before restorePromos calls setItems on it.
        initRecyclerView(view);
        restorePromos(getArguments());
    }
}
