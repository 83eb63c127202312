/*
 * Shows a full-screen purchase dialog that lists billing products and a scrolling list of premium
 * features, then starts a purchase for the chosen product. onViewCreated reads the arguments,
 * wires the views, loads a per-app product configuration from remote config and asks the billing
 * client to query products. LiveData callbacks then drive the screen through onLoadingChanged and
 * onProductsLoaded. Each product list passes through one of three filters, chosen by the arguments
 * and the ads setting, before a default selection is made. The selected product is shared state:
 * it decides the buy button label, the intro price line and which SKU the purchase flow receives.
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

import app.pritedor.ProductAdapter2;
import app.ads.AdPrefs;
import app.billing.BillingManager;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the premium tool list's click callback so that tapping a feature row scrolls that
 * list to it.
 */
public class InAppPurchaseFragment extends DialogFragment
        implements ProToolsAdapter.OnItemClickListener {

    /**
     * Set from the KEY_SHOW_ONLY_TRIAL argument; when true and ads are enabled, only the three
     * with-trial subscriptions are listed and the show-all button appears. onShowAllClicked clears
     * it.
     */
    boolean showOnlyTrial = false;
    /**
     * Becomes true only after the user taps show-all; its value is saved to AdPrefs when a
     * purchase starts.
     */
    boolean showAllProducts = false;
    /**
     * Replaced by the KEY_PRODUCT_IDS argument, which may be null; a non-empty list overrides
     * every other filter and fixes the display order.
     */
    private ArrayList<String> productIds = new ArrayList<>();
    // widgets
    private ImageButton skipButton;
    private Button retryButton;
    private TextView howToCancelText;
    private TextView infoText;
    private TextView buyButtonText;
    private TextView buyInfoText;
    private TextView showAllProductsButton;
    private RecyclerView premiumToolList;
    private LinearLayout loadingPanel;
    private ConstraintLayout purchaseButton;

    // products
    private ProductAdapter2 productAdapter;
    private RecyclerView productList;
    /**
     * The product whose SKU onPurchaseClicked buys; it is null before the first load and after
     * showRetry, and the buy button stays disabled while it is null.
     */
    private BillingProduct selectedProduct;
    private ProToolsAdapter premiumToolAdapter;

    // remote config
    private JSONObject productConfig;
    /**
     * Both are matched in filterProducts against the config's original_product_key and
     * discounted_product_key, ignoring case, and are handed to the adapter as base and discounted
     * product. When another filter runs they keep their last values, which may be null.
     */
    private BillingProduct originalProduct;
    private BillingProduct discountedProduct;

    public InAppPurchaseFragment() {
        // Required empty public constructor
    }

    /**
     * Registers with the fragment itself as lifecycle owner, so callbacks arrive only while it is
     * started and stop once it is destroyed.
     */
    private void observeProducts() {
        BillingManager.getInstance().getBillingClient(requireContext()).getProductsLiveData().observe(this, this::onProductsLoaded);
        BillingManager.getInstance().getBillingClient(requireContext()).getLoadingLiveData().observe(this, this::onLoadingChanged);
    }

    /**
     * Builds the vertical product list, routes row taps to onProductSelected, then triggers the
     * first billing query.
     */
    private void setupProductList() {
        productAdapter = new ProductAdapter2(this::onProductSelected);
        productList.setHasFixedSize(true);
        productList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        productList.setItemAnimator(new DefaultItemAnimator());
        productList.setAdapter(productAdapter);
        refreshBilling();
    }

    /**
     * Lifetime mode follows whether the special offer has been shown; in filterProducts it decides
     * which lifetime product is kept and hides special-price products.
     */
    private boolean isLifetimeEnabled() {
        return AppHelper.isSpecialOfferShown(getContext());
    }


    /**
     * Picks a filter by priority: an explicit id list first, then trial-only if requested and ads
     * are enabled, otherwise the full remote-config filter. A non-empty result gets a selection
     * and fills the adapter; an empty one shows the retry state.
     */
    private void onProductsLoaded(List<BillingProduct> billingProducts) {
        List<BillingProduct> billingProductList = new ArrayList<>();
        if (productIds != null && !productIds.isEmpty()) {
            billingProductList = filterByIds(billingProducts, productIds);
        } else if (showOnlyTrial && AppHelper.isAdsEnabled(getActivity()))
            billingProductList = filterTrialProducts(billingProducts);
        else
            billingProductList = filterProducts(billingProducts);

        if (!billingProductList.isEmpty()) {
            // select product to be purchased
            if (selectedProduct != null)
                selectedProduct.setSelected(false);
            // The loop does not stop at the first match, so if the list holds the same id twice,
            // the later entry ends up as selectedProduct.
            boolean anySelected = false;
            for (BillingProduct product : billingProductList) {
                if (product.getProductId().equals(RemoteConfigManager.getInstance().getInitialSelectedProductOption(getContext()))) {
                    selectedProduct = product;
                    product.setSelected(true);
                    anySelected = true;
                }
            }
            // Falls back to the first entry: after sortProducts that is weekly_pack_with_trial_2
            // when present, and for filterByIds it is the first requested id found.
            if (!anySelected) {
                billingProductList.get(0).setSelected(true);
                selectedProduct = billingProductList.get(0);
            }
            // Base and discounted products are passed even when the current filter did not refresh
            // them.
            productAdapter.setProducts(billingProductList);
            productAdapter.setBaseProduct(originalProduct);
            productAdapter.setSelectedProduct(discountedProduct);
            retryButton.setVisibility(View.GONE);
            productList.setVisibility(View.VISIBLE);
            // selectedProduct is non-null at this point, so this always enables the buy button.
            updateBuyButton(selectedProduct != null);
            setContentVisible(true);
        } else
            showRetry();
    }

    /**
     * Hides the products and disables buying while a query runs. When the query ends, it shows the
     * list again and falls back to the retry state if the adapter holds no products.
     */
    private void onLoadingChanged(Boolean isLoading) {
        if (isLoading) {
            retryButton.setVisibility(View.GONE);
            productList.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
            setContentVisible(false);
            updateBuyButton(false);
        } else {
            productList.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
            updateBuyButton(selectedProduct != null);
            // productAdapter is checked for null because the observers are registered before
            // setupProductList creates the adapter.
            if (productAdapter != null && productAdapter.getItemCount() == 0)
                showRetry();
        }
    }

    /**
     * Moves the selected flag from the old product to the new one, redraws all rows so both rows
     * change, and enables the buy button.
     */
    private void onProductSelected(BillingProduct product) {
        if (selectedProduct != null)
            selectedProduct.setSelected(false);
        selectedProduct = product;
        selectedProduct.setSelected(true);
        productAdapter.notifyDataSetChanged();
        updateBuyButton(true);
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the host has saved its instance
     * state.
     */
    private void onSkipClicked(View view) {
        dismissAllowingStateLoss();
    }

    private void onHowToCancelClicked(View view) {
        AppHelper.showMessageDialog(getContext(),
                getResources().getString(R.string.cancel_subscription_title),
                getResources().getString(R.string.cancel_info), false, null);
    }

    /**
     * Reloads the remote product config before re-querying, so a config that failed to parse
     * earlier gets another chance.
     */
    private void onRetryClicked(View view) {
        retryButton.setVisibility(View.GONE);
        loadProductConfig();
        refreshBilling();
    }

    /**
     * Leaves trial-only mode and hides its button, then re-queries; the next onProductsLoaded then
     * uses filterProducts, unless an explicit id list was given.
     */
    private void onShowAllClicked(View view) {
        showAllProducts = true;
        showOnlyTrial = false;
        showAllProductsButton.setVisibility(View.GONE);
        FirebaseAnalytics.getInstance(getContext()).logEvent("SHOW_ALL_PRODUCTS_CLICKED", new Bundle());
        refreshBilling();
    }

    /**
     * Saves what the user saw to AdPrefs before launching billing. The trial flag is read from the
     * original argument, not the field, so it still records trial mode after show-all was tapped.
     * The button is enabled only while selectedProduct is set, so getSku has a product.
     */
    private void onPurchaseClicked(View view) {
        AdPrefs.getInstance().setPurchaseClicked(true);
        AdPrefs.getInstance().setShowAllProductsClicked(showAllProducts);
        AdPrefs.getInstance().setShowOnlyTrial(getArguments() != null ? getArguments().getBoolean("KEY_SHOW_ONLY_TRIAL", false) : false);
        BillingManager.getInstance().getBillingClient(requireContext()).launchPurchaseFlow(getActivity(), selectedProduct.getSku());
        // The dialog closes right after the flow is launched, without waiting for the purchase
        // result.
        dismissAllowingStateLoss();
    }

    /**
     * Scrolls the feature list back to the top with a fixed overall duration. Speed per pixel is
     * 2000 ms divided by the total scroll range, so a 4000 px range gives 0.5 ms per pixel and the
     * whole scroll lasts about two seconds, whatever the list length.
     */
    private void scrollPremiumTools(LinearLayoutManager layoutManager) {
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(premiumToolList.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 2000f / premiumToolList.computeVerticalScrollRange();
            }
        };
        scroller.setTargetPosition(0);
        layoutManager.startSmoothScroll(scroller);
    }

    /**
     * Builds productConfig from the remote gift-box JSON and narrows it to the sub-object for this
     * app's name, compared ignoring case; unknown names get an empty object. If the text does not
     * parse, productConfig keeps its previous value, possibly null. If the app's key is missing,
     * it stays the whole parsed object.
     */
    private void loadProductConfig() {
        RemoteConfigManager.getInstance().initRemoteConfig(getActivity());
        String productStr = RemoteConfigManager.getInstance().getGiftBoxProduct(getContext());
        try {
            productConfig = new JSONObject(productStr);
            String appName = getString(com.arthenica.ffmpegkit.R.string.app_name);
            if (appName.equalsIgnoreCase("Audio Video Manager"))
                productConfig = productConfig.getJSONObject("AVM_PRODUCT");
            else if (appName.equalsIgnoreCase("Video Converter"))
                productConfig = productConfig.getJSONObject("VIDEO_CONVERTER_PRODUCT");
            else if (appName.equalsIgnoreCase("Audio Cutter"))
                productConfig = productConfig.getJSONObject("AUDIO_CUTTER_PRODUCT");
            else
                productConfig = new JSONObject();
        } catch (JSONException e) {
            // keep the configuration as parsed so far
        }
    }

    /**
     * Clearing selectedProduct stops a purchase from starting until a new product list arrives.
     */
    private void showRetry() {
        selectedProduct = null;
        retryButton.setVisibility(View.VISIBLE);
        productList.setVisibility(View.GONE);
        setContentVisible(false);
        updateBuyButton(false);
    }

    /**
     * Jumps to the last feature and then, in a posted task, smooth-scrolls back to position 0, so
     * the list opens with an animated pass up through all features.
     */
    private void setupPremiumTools() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        premiumToolList.setLayoutManager(linearLayoutManager);
        premiumToolList.setHasFixedSize(true);
        premiumToolAdapter = new ProToolsAdapter(getActivity());
        premiumToolAdapter.setItems(premiumToolsForApp());
        premiumToolAdapter.setOnItemClickListener(this);
        premiumToolList.setAdapter(premiumToolAdapter);
        premiumToolList.scrollToPosition(premiumToolAdapter.getItemCount() - 1);
        premiumToolList.post(() -> scrollPremiumTools(linearLayoutManager));
    }

    /**
     * Sets the enabled state and the label, then the intro-price line; the trial label needs both
     * enabled and a with-trial product. When selectedProduct is null, as on the first call from
     * onViewCreated, the price code throws, the catch only logs it, and buyInfoText keeps its
     * current visibility.
     */
    private void updateBuyButton(boolean enabled) {
        purchaseButton.setEnabled(enabled);
        if (enabled && isWithTrial(selectedProduct)) {
            buyButtonText.setText(getString(R.string.free_trial_text));
        } else {
            buyButtonText.setText(getString(R.string.buy_now));
        }
        String info = "";
        try {
            // Prices are in micros: 1990000 becomes 1.99 and prints as 1.99, while 5000000 becomes
            // 5.0 and prints as 5. Locale.US keeps a dot as the decimal separator.
            if (selectedProduct.getIntroPriceMicros() > 0) {
                int cycleCount = selectedProduct.getIntroCycleCount();
                double introPrice = selectedProduct.getIntroPriceMicros() / 1000000.0;
                double producPrice = selectedProduct.getPriceMicros() / 1000000.0;
                String currencySymbol = selectedProduct.getCurrencySymbol();

                String strIntroPrice, strProductPrice;
                if (Math.floor(introPrice) == introPrice) {
                    strIntroPrice = String.valueOf((int) introPrice);
                } else {
                    strIntroPrice = String.format(Locale.US, "%.2f", introPrice);
                }
                if (Math.floor(producPrice) == producPrice) {
                    strProductPrice = String.valueOf((int) producPrice);
                } else {
                    strProductPrice = String.format(Locale.US, "%.2f", producPrice);
                }

                String strCycle = "";
                // A single cycle passes an empty count, so the message shows no number; 3 cycles
                // passes "3".
                if (cycleCount == 1) {
                    strCycle = "";
                } else {
                    strCycle = String.valueOf(cycleCount);
                }

                // The format string takes the cycle count, the month word, the intro price and the
                // regular price, with each price prefixed by the currency symbol.
                info = String.format(getString(R.string.introductory_price_info),
                        strCycle, getString(R.string.month), currencySymbol + strIntroPrice, currencySymbol + strProductPrice);

                buyInfoText.setText(info);
                buyInfoText.setVisibility(View.VISIBLE);
            } else {
                buyInfoText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts weekly_pack_with_trial_2 first and weekly_pack_without_trial next, pushes both lifetime
     * products and the special-price products toward the end, and orders the rest by ascending
     * whole-unit price.
     */
    private void sortProducts(List<BillingProduct> billingProductList) {
        Collections.sort(billingProductList, (o1, o2) -> {
            if (o1.getProductId().equals("weekly_pack_with_trial_2"))
                return -1;
            else if (o2.getProductId().equals("weekly_pack_with_trial_2"))
                return 1;
            else if (o1.getProductId().equals("weekly_pack_without_trial"))
                return -1;
            else if (o2.getProductId().equals("weekly_pack_without_trial"))
                return 1;
            else if (o1.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free"))
                return 1;
            else if (o2.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free"))
                return -1;
            else if (o1.getProductId().equals("lifetime_pack"))
                return 1;
            else if (o2.getProductId().equals("lifetime_pack"))
                return -1;
            else if (AppHelper.isSpecialPriceProduct(o1.getProductId()))
                return 1;
            else if (AppHelper.isSpecialPriceProduct(o2.getProductId()))
                return -1;
            else {
                // Prices are truncated to whole units before subtracting, so 9.99 against 2.49
                // gives 9 - 2 = 7 and sorts later. 4.99 and 4.49 compare equal and keep their
                // input order, because Collections.sort is stable.
                return ((int) (o1.getPriceMicros() / 1000000)) - ((int) (o2.getPriceMicros() / 1000000));
            }
        });
    }

    /**
     * The show-all button appears only when content is visible in trial-only mode, so it stays
     * hidden once onShowAllClicked clears showOnlyTrial.
     */
    private void setContentVisible(boolean visible) {
        howToCancelText.setVisibility(visible ? View.VISIBLE : View.GONE);
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
        purchaseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && showOnlyTrial)
            showAllProductsButton.setVisibility(View.VISIBLE);
        else
            showAllProductsButton.setVisibility(View.GONE);
    }

    /**
     * Starts a product query; the screen changes only through the LiveData registered in
     * observeProducts.
     */
    private void refreshBilling() {
        BillingManager.getInstance().getBillingClient(requireContext()).queryProducts();
    }

    /**
     * Applies the ads and remote-config rules to every queried product, clearing each selected
     * flag first, then sorts what is left. A null input gives an empty list, which leads to the
     * retry state.
     */
    private List<BillingProduct> filterProducts(List<BillingProduct> billingProducts) {
        List<BillingProduct> billingProductList = new ArrayList<>();
        if (billingProducts == null)
            return billingProductList;
        for (BillingProduct product : billingProducts) {
            product.setSelected(false);
            // The base and discounted products are captured before any skip rule, so they can be
            // set even when the same product is hidden below. A null productConfig or a missing
            // key is caught and simply leaves them unset.
            try {
                if (productConfig.getString("original_product_key").equalsIgnoreCase(product.getProductId()))
                    originalProduct = product;
                else if (productConfig.getString("discounted_product_key").equalsIgnoreCase(product.getProductId()))
                    discountedProduct = product;

            } catch (Exception e) {
                // the configuration may lack these keys
            }
            // Products that AppHelper.isPriteDorProduct matches are never listed here.
            if (AppHelper.isPriteDorProduct(product.getProductId()))
                continue;
            // With ads enabled, trial subscriptions are shown and the without-trial ones are
            // hidden; with ads disabled, it is the reverse.
            if (AppHelper.isAdsEnabled(getContext()) && isWithoutTrial(product))
                continue;
            if (!AppHelper.isAdsEnabled(getContext()) && isWithTrial(product))
                continue;
            // The yearly-introductory flag picks one yearly offer: when it is on, both plain
            // yearly packs are hidden; when it is off, the introductory-price product is hidden.
            if (RemoteConfigManager.getInstance().isVcon1CanShowYearlyIntroductoryProduct(getContext()) && isYearlyTrial(product))
                continue;
            if (!RemoteConfigManager.getInstance().isVcon1CanShowYearlyIntroductoryProduct(getContext()) && isIntroPrice(product))
                continue;
            // In lifetime mode, lifetime_pack is replaced by the ad-free lifetime product;
            // otherwise the ad-free one is hidden.
            if (isLifetimeEnabled() && product.getProductId().equals("lifetime_pack"))
                continue;
            if (!isLifetimeEnabled() && product.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free"))
                continue;
            // Special-price products need the gift box enabled and lifetime mode off; an enabled
            // gift box also hides lifetime_pack.
            if (AppHelper.isSpecialPriceProduct(product.getProductId()) && (!RemoteConfigManager.getInstance().isCanShowInAppGiftBox(getContext()) || isLifetimeEnabled()))
                continue;
            if (product.getProductId().equals("lifetime_pack") && RemoteConfigManager.getInstance().isCanShowInAppGiftBox(getContext()))
                continue;

            // The three lifetime sale products are always left out of this list.
            if (product.getProductId().equals("lifetime_sale_product_1"))
                continue;
            if (product.getProductId().equals("lifetime_sale_product_2"))
                continue;
            if (product.getProductId().equals("lifetime_sale_product_3"))
                continue;
            // Each remaining subscription id also needs its own remote-config flag to be on.
            if (product.getProductId().equals("monthly_pack_with_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowMonthlyTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("yearly_pack_with_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("weekly_pack_with_trial_2") && !RemoteConfigManager.getInstance().isVcon1CanShowWeeklyTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("monthly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowMonthlyWithoutTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("yearly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyWithoutTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("weekly_pack_without_trial") && !RemoteConfigManager.getInstance().isVcon1CanShowWeeklyWithoutTrialProduct(getContext()))
                continue;
            if (product.getProductId().equals("yearly_pack_with_introductory_price") && !RemoteConfigManager.getInstance().isVcon1CanShowYearlyIntroductoryProduct(getContext()))
                continue;
            billingProductList.add(product);
        }

        sortProducts(billingProductList);

        return billingProductList;
    }


    /**
     * Keeps only products whose id is in ids, in the order of ids rather than by sortProducts. An
     * id repeated in ids adds its product again, and unknown ids add nothing. Selection flags are
     * cleared along the way.
     */
    private List<BillingProduct> filterByIds(List<BillingProduct> billingProducts, ArrayList<String> ids) {
        List<BillingProduct> customProducts = new ArrayList<>();
        if (billingProducts == null)
            return customProducts;

        // sort products
        for (String id : ids) {
            for (BillingProduct product : billingProducts) {
                product.setSelected(false);
                if (product.getProductId().equals(id))
                    customProducts.add(product);
            }
        }
        return customProducts;
    }

    /**
     * Keeps just the three with-trial subscriptions and sorts them, without checking any
     * remote-config flag.
     */
    private List<BillingProduct> filterTrialProducts(List<BillingProduct> billingProducts) {
        List<BillingProduct> billingProductList = new ArrayList<>();

        if (billingProducts == null)
            return billingProductList;

        for (BillingProduct product : billingProducts) {
            product.setSelected(false);
            if (!isWithTrial(product))
                continue;
            billingProductList.add(product);
        }

        sortProducts(billingProductList);

        return billingProductList;
    }

    /**
     * Chooses the feature set by the app_name string: it is lowercased, then matched against the
     * audio video manager name, two video converter names, or else falls to a default list.
     */
    private ArrayList<ProFeature> premiumToolsForApp() {
        String appName = getActivity().getResources().getString(com.arthenica.ffmpegkit.R.string.app_name).toLowerCase(Locale.US);
        if (appName.equalsIgnoreCase("audio video manager")) {
            return ProFeature.getAvmProFeatures(getContext());
        } else if (appName.equalsIgnoreCase("video converter")
                || appName.equalsIgnoreCase("video converter compressor")) {
            return ProFeature.getVconProFeatures(getContext());
        } else
            return ProFeature.getProFeatures(getContext());
    }

    private boolean isIntroPrice(BillingProduct product) {
        return product.getProductId().equals("yearly_pack_with_introductory_price");
    }

    /**
     * Matches both yearly subscription ids, with and without trial.
     */
    private boolean isYearlyTrial(BillingProduct product) {
        return product.getProductId().equals("yearly_pack_with_trial")
                || product.getProductId().equals("yearly_pack_without_trial");
    }

    private boolean isWithoutTrial(BillingProduct product) {
        return product.getProductId().equals("monthly_pack_without_trial")
                || product.getProductId().equals("yearly_pack_without_trial")
                || product.getProductId().equals("weekly_pack_without_trial");
    }

    /**
     * Besides filtering, this test also decides whether the buy button shows the free-trial label.
     */
    private boolean isWithTrial(BillingProduct product) {
        return product.getProductId().equals("monthly_pack_with_trial")
                || product.getProductId().equals("yearly_pack_with_trial")
                || product.getProductId().equals("weekly_pack_with_trial_2");
    }

    /**
     * Clamps the position to the last row, so with 5 features, position 7 scrolls to 4.
     */
    @Override
    public void onItemClick(int position) {
        if (premiumToolList != null)
            premiumToolList.scrollToPosition(position >= premiumToolAdapter.getItemCount() ? premiumToolAdapter.getItemCount() - 1 : position);
    }

    /**
     * Logs the screen visit and applies FAQDialogTheme with STYLE_NORMAL, which must happen before
     * the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "InAppPurchaseFragment");
        setStyle(STYLE_NORMAL, R.style.FAQDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_app_purchase_layout, container, false);
    }

    /**
     * Logs the visit again each time the dialog returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "InAppPurchaseFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the defaults stay: no trial-only mode and an empty id list. With
        // arguments but no id list, getStringArrayList gives null, which onProductsLoaded also
        // treats as no list.
        if (getArguments() != null) {
            showOnlyTrial = getArguments().getBoolean("KEY_SHOW_ONLY_TRIAL");
            productIds = getArguments().getStringArrayList("KEY_PRODUCT_IDS");
        }

        // find views
        skipButton = view.findViewById(R.id.skip_btn);
        loadingPanel = view.findViewById(R.id.loadingPanel);
        retryButton = view.findViewById(R.id.retry_btn);
        howToCancelText = view.findViewById(R.id.how_to_cancel);
        infoText = view.findViewById(R.id.infoText);
        buyButtonText = view.findViewById(R.id.tv_buy);
        buyInfoText = view.findViewById(R.id.tv_buy_info);
        showAllProductsButton = view.findViewById(R.id.tv_show_all_products);
        productList = view.findViewById(R.id.product_list);
        premiumToolList = view.findViewById(R.id.premium_tool_list);
        purchaseButton = view.findViewById(R.id.btn_purchase);

        // initiate widget actions
        skipButton.setOnClickListener(this::onSkipClicked);
        howToCancelText.setOnClickListener(this::onHowToCancelClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
        showAllProductsButton.setOnClickListener(this::onShowAllClicked);
        purchaseButton.setOnClickListener(this::onPurchaseClicked);

        // initialize views
        productList.setVisibility(View.GONE);
        // The buy button starts disabled until a product is selected.
        updateBuyButton(false);

        // initialize premium tools list
        setupPremiumTools();

        // initialize products list
        observeProducts();
        // The config is loaded before setupProductList starts the query, so filterProducts can
        // read productConfig.
        loadProductConfig();
        setupProductList();
        // Resets the purchase flag each time the dialog opens; onPurchaseClicked sets it back to
        // true.
        AdPrefs.getInstance().setPurchaseClicked(false);
    }

}
