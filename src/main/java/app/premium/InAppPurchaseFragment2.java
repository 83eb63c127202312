/*
 * Runs the premium purchase dialog: it gets products from the shared billing client, filters and
 * orders them, selects one, and starts the purchase flow for that product. onViewCreated binds the
 * views, starts the animated feature list, observes the product and loading LiveData, loads a
 * remote JSON config, builds the product adapter and asks for a query. Results arrive in
 * onProductsLoaded and onLoadingChanged, which switch between the list, the retry button and the
 * purchase area. selectedProduct is the shared state: it sets the buy button label, the
 * intro-price text and what onPurchaseClicked buys.
 */
package app.premium;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ProductV2Adapter;
import app.billing.BillingManager;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;
import app.ads.AdPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseFragment2 extends DialogFragment implements ProToolsAdapterV2.OnItemClickListener {

    private ImageButton skipButton;
    private LinearLayout loadingPanel;
    private Button retryButton;
    private TextView howToCancelText;

    private TextView infoText;
    private TextView buyButtonText;
    private TextView buyInfoText;
    private TextView showAllProductsText;
    private RecyclerView productList;
    private RecyclerView premiumToolList;
    private ConstraintLayout purchaseButton;

    private ProductV2Adapter productAdapter;
    private ProToolsAdapterV2 premiumFormatAdapter;
    /**
     * Holds the per-app section of the remote gift-box JSON; it stays null until loadProductConfig
     * parses a string.
     */
    private JSONObject productConfig;
    /**
     * When true and ads are enabled, onProductsLoaded shows only the three trial products;
     * onShowAllClicked clears it.
     */
    boolean showOnlyTrial = false;
    boolean showAllProducts = false;
    /**
     * Shared by selection, buy button text and purchase; it is null before the first load and
     * after showEmptyState.
     */
    private BillingProduct selectedProduct;
    /**
     * Comes from the arguments; when it is non-empty it overrides every other filter and fixes the
     * display order.
     */
    private ArrayList<String> productIds = new ArrayList<>();
    /**
     * Only overwritten when a load contains one of the two weekly ids, so it keeps its value
     * across loads.
     */
    private BillingProduct weeklyProduct = null;

    /**
     * Both observers use the fragment as lifecycle owner, so LiveData delivers values only once
     * the fragment is started, after setupProductList has created productAdapter.
     */
    private void observeBillingState() {
        BillingManager.getInstance().getBillingClient(requireContext()).getProducts().observe(this, this::onProductsLoaded);
        BillingManager.getInstance().getBillingClient(requireContext()).getLoadingState().observe(this, this::onLoadingChanged);
    }

    /**
     * Creates the adapter before querying, because product callbacks call
     * productAdapter.setProducts.
     */
    private void setupProductList() {
        productAdapter = new ProductV2Adapter(this::onProductSelected);
        productList.setHasFixedSize(true);
        productList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        productList.setItemAnimator(new DefaultItemAnimator());
        productList.setAdapter(productAdapter);
        refreshBilling();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged here and again in onResume; the repeat of the current screen logs nothing.
        ScreenNavStats.logScreenNavigation(getContext(), "InAppPurchaseFragmentV2");
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FAQDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_app_purchase_layout_v2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "InAppPurchaseFragmentV2");
    }

    /**
     * Returns only AppHelper.isSpecialOfferShown; filterProducts uses it to choose between the two
     * lifetime products and to hide special-price products.
     */
    private boolean isSubscribed() {
        return AppHelper.isSpecialOfferShown(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getStringArrayList can yield null here, which onProductsLoaded treats the same as an
        // empty list.
        if (getArguments() != null) {
            showOnlyTrial = getArguments().getBoolean("KEY_SHOW_ONLY_TRIAL");
            productIds = getArguments().getStringArrayList("KEY_PRODUCT_IDS");
        }
        // Bind views
        skipButton = (ImageButton) view.findViewById(R.id.skip_btn);
        loadingPanel = (LinearLayout) view.findViewById(R.id.loadingPanel);
        retryButton = (Button) view.findViewById(R.id.retry_btn);
        howToCancelText = (TextView) view.findViewById(R.id.how_to_cancel);
        infoText = (TextView) view.findViewById(R.id.infoText);
        buyButtonText = (TextView) view.findViewById(R.id.tv_buy);
        buyInfoText = (TextView) view.findViewById(R.id.tv_buy_info);
        showAllProductsText = (TextView) view.findViewById(R.id.tv_show_all_products);
        productList = (RecyclerView) view.findViewById(R.id.product_list);
        premiumToolList = (RecyclerView) view.findViewById(R.id.premium_tool_list);
        purchaseButton = (ConstraintLayout) view.findViewById(R.id.btn_purchase);

        // Wire click listeners
        skipButton.setOnClickListener(this::onSkipClicked);
        howToCancelText.setOnClickListener(this::onCancelInfoClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
        showAllProductsText.setOnClickListener(this::onShowAllClicked);
        purchaseButton.setOnClickListener(this::onPurchaseClicked);

        // Keeps the list hidden and the buy button disabled until the first product or loading
        // callback arrives.
        productList.setVisibility(View.GONE);
        updateBuyButton(false);

        // Setup features, observe billing, load config, render products
        setupPremiumTools();
        observeBillingState();
        loadProductConfig();
        setupProductList();

        // Resets the purchase flag so that it is true only once onPurchaseClicked runs during this
        // dialog.
        AdPrefs.getInstance().setPurchaseClicked(false);

    }

    /**
     * Picks a filter by priority: explicit ids first, then trial-only (which also needs ads
     * enabled), then the general rules in filterProducts.
     */
    private void onProductsLoaded(List<BillingProduct> products) {
        List<BillingProduct> visibleProducts = new ArrayList<>();
        if (productIds != null && !productIds.isEmpty()) {
            visibleProducts = filterByProductIds(products, productIds);
        } else if (showOnlyTrial && AppHelper.isAdsEnabled(getActivity())) {
            visibleProducts = filterTrialProducts(products);
        } else {
            visibleProducts = filterProducts(products);
        }

        if (!visibleProducts.isEmpty()) {
            // Clears the old selection flag, because filters may return the same product objects
            // again.
            if (selectedProduct != null) {
                selectedProduct.setSelected(false);
            }
            boolean selectedProductFound = false;
            for (BillingProduct billingProduct : visibleProducts) {
                if (billingProduct.getProductId().equals("weekly_pack_without_trial")
                        || billingProduct.getProductId().equals("weekly_pack_with_trial_2")) {
                    weeklyProduct = billingProduct;
                }
                // The remote-configured initial id wins; if no visible product matches it, the
                // first item in sorted order is selected.
                if (billingProduct.getProductId().equals(RemoteConfigManager.getInstance().getInitialSelectedProductOption(getContext()))) {
                    selectedProduct = billingProduct;
                    billingProduct.setSelected(true);
                    selectedProductFound = true;
                }
            }
            if (!selectedProductFound) {
                visibleProducts.get(0).setSelected(true);
                selectedProduct = visibleProducts.get(0);
            }

            productAdapter.setProducts(visibleProducts);
            if (weeklyProduct != null) {
                // Reference prices come from twice the weekly price: 1,990,000 micros gives 1.99,
                // doubled to 3.98 weekly, 15.92 monthly, 206.96 yearly and 358.2 lifetime.
                double weeklyPrice = (((double) weeklyProduct.getPriceMicros()) / 1000000) * 2.0;
                productAdapter.setBaseProduct(weeklyProduct);
                productAdapter.setWeeklyPrice(weeklyPrice);
                productAdapter.setMonthlyPrice(weeklyPrice * 4.0);
                productAdapter.setYearlyPrice(weeklyPrice * 52.0);
                productAdapter.setLifetimePrice(weeklyPrice * 90.0);
            }
            retryButton.setVisibility(View.GONE);
            productList.setVisibility(View.VISIBLE);
            updateBuyButton(selectedProduct != null);
            setPurchaseVisibility(true);
        } else {
            showEmptyState();
        }
    }

    /**
     * When loading ends the list is shown even if it is empty; an adapter with zero items then
     * falls through to showEmptyState, which hides the list again.
     */
    private void onLoadingChanged(Boolean isLoading) {
        if (isLoading) {
            retryButton.setVisibility(View.GONE);
            productList.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
            setPurchaseVisibility(false);
            updateBuyButton(false);
        } else {
            productList.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
            updateBuyButton(selectedProduct != null);
            if (productAdapter != null && productAdapter.getItemCount() == 0) {
                showEmptyState();
            }
        }
    }

    /**
     * A JSONException keeps what was already assigned: a missing app key leaves the whole parsed
     * object, and a bad string leaves the earlier value or null.
     */
    private void loadProductConfig() {
        RemoteConfigManager.getInstance().initRemoteConfig(getActivity());
        String config = RemoteConfigManager.getInstance().getGiftBoxProduct(getContext());
        try {
            productConfig = new JSONObject(config);
            // The app name string resource chooses the sub-object; unknown names get an empty
            // object.
            String appName = getString(com.arthenica.ffmpegkit.R.string.app_name);
            if (appName.equalsIgnoreCase("Audio Video Manager")) {
                productConfig = productConfig.getJSONObject("AVM_PRODUCT");
            } else if (appName.equalsIgnoreCase("Video Converter")) {
                productConfig = productConfig.getJSONObject("VIDEO_CONVERTER_PRODUCT");
            } else if (appName.equalsIgnoreCase("Audio Cutter")) {
                productConfig = productConfig.getJSONObject("AUDIO_CUTTER_PRODUCT");
            } else {
                productConfig = new JSONObject();
            }
        } catch (JSONException e) {
            // ignore malformed config
        }
    }

    /**
     * Clears the selection so that the buy button and purchase path cannot act on a product that
     * is no longer shown.
     */
    private void showEmptyState() {
        selectedProduct = null;
        retryButton.setVisibility(View.VISIBLE);
        productList.setVisibility(View.GONE);
        setPurchaseVisibility(false);
        updateBuyButton(false);
    }

    private void setupPremiumTools() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        premiumToolList.setLayoutManager(linearLayoutManager);
        premiumToolList.setHasFixedSize(true);
        premiumFormatAdapter = new ProToolsAdapterV2(getActivity());
        premiumFormatAdapter.setItems(buildPremiumFormats());
        premiumFormatAdapter.setOnItemClickListener(this);
        premiumToolList.setAdapter(premiumFormatAdapter);
        // Jumps to the last item and then, once layout has run, smooth-scrolls back to the top.
        premiumToolList.scrollToPosition(premiumFormatAdapter.getItemCount() - 1);
        premiumToolList.post(() -> startPremiumScroll(linearLayoutManager));
    }

    /**
     * The label reads as a free trial only when the button is enabled and the selection is one of
     * the three trial ids.
     */
    private void updateBuyButton(boolean isEnabled) {
        purchaseButton.setEnabled(isEnabled);
        buyButtonText.setText(isEnabled && isTrialProduct(selectedProduct) ? getString(R.string.free_trial_text) : getString(R.string.buy_now));
        try {
            // With no selection this call throws; the catch prints the trace and buyInfoText keeps
            // its earlier visibility.
            if (selectedProduct.getIntroductoryPriceMicros() > 0L) {
                int trialDays = selectedProduct.getIntroductoryPriceCycles();
                double introPrice = (double) selectedProduct.getIntroductoryPriceMicros() / 1000000;
                double originalPrice = (double) selectedProduct.getPriceMicros() / 1000000;
                String currency = selectedProduct.getCurrencySymbol();
                // Whole amounts drop the decimals and others get two: 5,000,000 micros prints "5",
                // while 990,000 prints "0.99".
                String introPriceStr = Math.floor(introPrice) == introPrice ? String.valueOf((int) introPrice) : String.format(Locale.US, "%.2f", introPrice);
                String originalPriceStr = Math.floor(originalPrice) == originalPrice ? String.valueOf((int) originalPrice) : String.format(Locale.US, "%.2f", originalPrice);
                // A cycle count of 1 passes an empty string, so the format string shows no number.
                String daysStr = trialDays == 1 ? "" : String.valueOf(trialDays);
                String infoText = String.format(getString(R.string.introductory_price_info), daysStr, getString(R.string.month), currency + introPriceStr, currency + originalPriceStr);
                buyInfoText.setText(infoText);
                buyInfoText.setVisibility(View.VISIBLE);
            } else {
                buyInfoText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders weekly-with-trial first, then weekly-without-trial, and puts the ad-free lifetime
     * product, lifetime_pack and special-price products last.
     */
    private void sortProducts(List<BillingProduct> productList) {
        Collections.sort(productList, (product1, product2) -> {
            if (product1.getProductId().equals("weekly_pack_with_trial_2")) {
                return -1;
            }
            if (product2.getProductId().equals("weekly_pack_with_trial_2")) {
                return 1;
            }
            if (product1.getProductId().equals("weekly_pack_without_trial")) {
                return -1;
            }
            if (product2.getProductId().equals("weekly_pack_without_trial")) {
                return 1;
            }
            if (product1.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free")) {
                return 1;
            }
            if (product2.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free")) {
                return -1;
            }
            if (product1.getProductId().equals("lifetime_pack")) {
                return 1;
            }
            if (product2.getProductId().equals("lifetime_pack")) {
                return -1;
            }
            if (AppHelper.isSpecialPriceProduct(product1.getProductId())) {
                return 1;
            }
            if (AppHelper.isSpecialPriceProduct(product2.getProductId())) {
                return -1;
            }
            // Other products sort by truncated whole price: 4.99 against 9.99 gives 4 - 9 = -5, so
            // 4.99 comes first, while 4.20 and 4.80 compare equal.
            return (int) ((double) product1.getPriceMicros() / 1000000)
                    - (int) ((double) product2.getPriceMicros() / 1000000);
        });
    }

    private void setPurchaseVisibility(boolean isVisible) {
        howToCancelText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        infoText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        purchaseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The show-all link appears only while the trial-only filter is active.
        if (isVisible && showOnlyTrial) {
            showAllProductsText.setVisibility(View.VISIBLE);
        } else {
            showAllProductsText.setVisibility(View.GONE);
        }
    }

    private void refreshBilling() {
        BillingManager.getInstance().getBillingClient(requireContext()).queryProducts();
    }

    private void onSkipClicked(View view) {
        dismissAllowingStateLoss();
    }

    private void onCancelInfoClicked(View view) {
        AppHelper.showMessageDialog(getContext(),
                getResources().getString(R.string.cancel_subscription_title),
                getResources().getString(R.string.cancel_info),
                false, null);
    }

    /**
     * Reloads the config before querying, so a config fetched late is picked up on retry.
     */
    private void onRetryClicked(View view) {
        retryButton.setVisibility(View.GONE);
        loadProductConfig();
        refreshBilling();
    }

    /**
     * notifyDataSetChanged redraws every row, because both the old and the new row change their
     * selected state.
     */
    private void onProductSelected(BillingProduct product) {
        if (selectedProduct != null) {
            selectedProduct.setSelected(false);
        }
        selectedProduct = product;
        product.setSelected(true);
        productAdapter.notifyDataSetChanged();
        updateBuyButton(true);
    }

    /**
     * Resets each product's selected flag, applies the hide rules in order (the first match skips
     * the product), then sorts what is left; the outer loop returns after one pass.
     */
    private List<BillingProduct> filterProducts(List<BillingProduct> productList) {
        List<BillingProduct> resultList = new ArrayList<>();
        if (productList == null) {
            return resultList;
        }
        Iterator<BillingProduct> iterator = productList.iterator();
        while (true) {
            while (iterator.hasNext()) {
                BillingProduct product = iterator.next();
                product.setSelected(false);

                try {
                    // Get keys from config
                    if (!productConfig.getString("original_product_key").equalsIgnoreCase(product.getProductId())) {
                        productConfig.getString("discounted_product_key").equalsIgnoreCase(product.getProductId());
                    }
                } catch (Exception e) {

                }

                if (AppHelper.isPriteDorProduct(product.getProductId())) {
                    continue;
                }
                // Ads enabled hides the without-trial subscriptions; ads disabled hides the trial
                // ones, so only one family is shown.
                if (AppHelper.isAdsEnabled(getContext()) && isWithoutTrialProduct(product)) {
                    continue;
                }
                if (!AppHelper.isAdsEnabled(getContext()) && isTrialProduct(product)) {
                    continue;
                }
                // The intro-product flag swaps the two regular yearly subscriptions for the
                // introductory-price yearly one.
                if (RemoteConfigManager.getInstance().isVcon1CanShowIntroductoryProduct(getContext()) && isYearlyProduct(product)) {
                    continue;
                }
                if (!RemoteConfigManager.getInstance().isVcon1CanShowIntroductoryProduct(getContext()) && isIntroPriceProduct(product)) {
                    continue;
                }
                // These two checks make the two lifetime products exclusive: lifetime_pack is
                // hidden when isSubscribed is true, and the ad-free one when it is false.
                if (isSubscribed() && product.getProductId().equals("lifetime_pack")) {
                    continue;
                }
                if (!isSubscribed() && product.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free")) {
                    continue;
                }
                // Special-price products need the gift-box flag and isSubscribed false; the
                // gift-box flag also hides lifetime_pack.
                if (AppHelper.isSpecialPriceProduct(product.getProductId()) && (!RemoteConfigManager.getInstance().isCanShowInAppGiftBox(getContext()) || isSubscribed())) {
                    continue;
                }
                if (product.getProductId().equals("lifetime_pack") && RemoteConfigManager.getInstance().isCanShowInAppGiftBox(getContext())) {
                    continue;
                }
                // The three sale lifetime ids are always hidden here; they can still appear
                // through explicit ids in filterByProductIds.
                if (product.getProductId().equals("lifetime_sale_product_1")) {
                    continue;
                }
                if (product.getProductId().equals("lifetime_sale_product_2")) {
                    continue;
                }
                if (product.getProductId().equals("lifetime_sale_product_3")) {
                    continue;
                }
                // Each subscription id has its own remote show flag.
                if (product.getProductId().equals("monthly_pack_with_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowMonthlyTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("yearly_pack_with_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("weekly_pack_with_trial_2") && !RemoteConfigManager.getInstance().isVcon1CanShowWeeklyTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("monthly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowMonthlyWithoutTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("yearly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyWithoutTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("weekly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowWeeklyWithoutTrialProduct(getContext())) {
                    continue;
                }
                if (product.getProductId().equals("yearly_pack_with_introductory_price") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyIntroductoryProduct(getContext())) {
                    continue;
                }
                resultList.add(product);

            }
            sortProducts(resultList);
            return resultList;
        }
    }

    /**
     * Output follows idList order, not billing order, and it is not sorted; an id listed twice
     * adds the product twice.
     */
    private List<BillingProduct> filterByProductIds(List<BillingProduct> productList, ArrayList<String> idList) {
        List<BillingProduct> resultList = new ArrayList<>();
        if (productList == null) {
            return resultList;
        }
        for (String productId : idList) {
            for (BillingProduct product : productList) {
                product.setSelected(false);
                if (product.getProductId().equals(productId)) {
                    resultList.add(product);
                }
            }
        }
        return resultList;
    }

    /**
     * Keeps only the three trial ids and sorts them, so weekly-with-trial leads.
     */
    private List<BillingProduct> filterTrialProducts(List<BillingProduct> productList) {
        List<BillingProduct> trialList = new ArrayList<>();
        if (productList == null) {
            return trialList;
        }
        Iterator<BillingProduct> iterator = productList.iterator();
        while (true) {
            while (iterator.hasNext()) {
                BillingProduct product = iterator.next();
                product.setSelected(false);
                if (isTrialProduct(product)) {
                    trialList.add(product);
                }
            }
            sortProducts(trialList);
            return trialList;
        }
    }

    /**
     * Matching ignores case; any name other than the handled ones gets the generic feature list.
     */
    private ArrayList<ProFeature> buildPremiumFormats() {
        ArrayList<ProFeature> formats;
        String appName = getActivity().getResources().getString(com.arthenica.ffmpegkit.R.string.app_name);
        if (appName.toLowerCase(Locale.US).equalsIgnoreCase("audio video manager")) {
            formats = ProFeature.getAvmProFeaturesV2(getContext());
        } else if (!appName.toLowerCase(Locale.US).equalsIgnoreCase("video converter")
                && !appName.toLowerCase(Locale.US).equalsIgnoreCase("video converter compressor")) {
            formats = ProFeature.getProFeaturesV2(getContext());
        } else {
            formats = ProFeature.getVconProFeaturesV2(getContext());
        }
        return formats;
    }

    private void startPremiumScroll(LinearLayoutManager linearLayoutManager) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(premiumToolList.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Speed is milliseconds per pixel, so a 4000-pixel range gives 0.5 ms per pixel
                // and the scroll to the top takes about 2000 ms whatever the list length.
                return 2000.0f / ((float) premiumToolList.computeVerticalScrollRange());
            }
        };
        smoothScroller.setTargetPosition(0);
        linearLayoutManager.startSmoothScroll(smoothScroller);
    }

    private boolean isIntroPriceProduct(BillingProduct product) {
        return product.getProductId().equals("yearly_pack_with_introductory_price");
    }

    private boolean isYearlyProduct(BillingProduct product) {
        return product.getProductId().equals("yearly_pack_with_trial") || product.getProductId().equals("yearly_pack_without_trial");
    }

    private boolean isWithoutTrialProduct(BillingProduct product) {
        return product.getProductId().equals("monthly_pack_without_trial") || product.getProductId().equals("yearly_pack_without_trial") || product.getProductId().equals("weekly_pack_without_trial");
    }

    /**
     * Also decides the free-trial label in updateBuyButton, not only filtering.
     */
    private boolean isTrialProduct(BillingProduct product) {
        return product.getProductId().equals("monthly_pack_with_trial") || product.getProductId().equals("yearly_pack_with_trial") || product.getProductId().equals("weekly_pack_with_trial_2");
    }

    /**
     * Turning off trial-only lets the next product callback use filterProducts, unless explicit
     * ids were passed; the query result arrives through the observer.
     */
    private void onShowAllClicked(View view) {
        showAllProducts = true;
        showOnlyTrial = false;
        showAllProductsText.setVisibility(View.GONE);
        FirebaseAnalytics.getInstance(getContext()).logEvent("SHOW_ALL_PRODUCTS_CLICKED", new Bundle());
        refreshBilling();
    }

    /**
     * Records the flags in AdPrefs before launching; the trial flag is read from the arguments, so
     * it keeps the value the dialog opened with even after show-all.
     */
    private void onPurchaseClicked(View view) {
        AdPrefs.getInstance().setPurchaseClicked(true);
        AdPrefs.getInstance().setShowAllProductsClicked(showAllProducts);
        if (getArguments() != null) {
            AdPrefs.getInstance().setShowOnlyTrial(getArguments().getBoolean("KEY_SHOW_ONLY_TRIAL", false));
        } else {
            AdPrefs.getInstance().setShowOnlyTrial(false);
        }
        // The button is enabled only after a selection exists, which keeps selectedProduct
        // non-null here; the dialog closes right after the launch call.
        BillingManager.getInstance().getBillingClient(requireContext()).launchPurchaseFlow(getActivity(), selectedProduct.getProductDetails());
        dismissAllowingStateLoss();
    }
}
