/*
 * Full-width dialog that lists purchasable billing products and offers skip, retry, unlock and
 * cancellation-help actions. On view creation it binds its views, observes the billing client's
 * product list and loading state, then builds the product list and starts a fetch. Loaded products
 * are filtered through AppHelper.isPriteDorProduct. A non-empty result fills the adapter and shows
 * the subscription info, while an empty one switches to the retry state. Choosing a product
 * launches the purchase flow and dismisses the dialog, and the unlock area opens the purchase
 * module instead.
 */
package app.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ProductAdapter;
import app.billing.BillingManager;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.List;

public class RemoveAdPurchaseDialog extends DialogFragment {

    private ImageButton skipButton;
    private TextView howToCancelView;
    private RecyclerView productList;
    private Button retryButton;
    private LinearLayout loadingPanel;
    private Group subscriptionInfoGroup;
    private ProductAdapter productAdapter;
    /**
     * The same value sets the ProductAdapter layout and is passed to the purchase module on
     * unlock.
     */
    private int columnCount = 2;
    private ConstraintLayout unlockLayout;

    private void onHowToCancelClicked(View view) {
        AppHelper.showMessageDialog(getContext(),
                getResources().getString(R.string.cancel_subscription_title),
                getResources().getString(R.string.cancel_info),
                false,
                null);
    }

    /**
     * Only hides the button and refetches. The loading observer then shows the panel, and the
     * product observer decides between the list and the retry state again.
     */
    private void onRetryClicked(View view) {
        retryButton.setVisibility(View.GONE);

        loadProducts();
    }

    private void onUnlockClicked(View view) {
        AppHelper.showPurchaseModule((AppCompatActivity) getActivity(),
                "ad_remover_screen",
                columnCount);
        // Uses dismissAllowingStateLoss, so dismissing after the host has saved its state does not
        // throw an IllegalStateException.
        dismissAllowingStateLoss();
    }

    /**
     * Hides both the list and the subscription info so that only the retry button remains. The
     * loading panel is left as it is.
     */
    private void showRetryState() {
        retryButton.setVisibility(View.VISIBLE);
        productList.setVisibility(View.GONE);
        subscriptionInfoGroup.setVisibility(View.GONE);
    }

    private void loadProducts() {
        BillingManager.getInstance().getBillingClient(requireContext()).fetchProducts();
    }

    /**
     * Returns an empty list for null input, which sends the caller into the retry state. Otherwise
     * it keeps matching products in their original order.
     */
    private List<BillingProduct> filterSupportedProducts(List<BillingProduct> list) {
        List<BillingProduct> filteredList = new ArrayList<>();
        if (list == null) return filteredList;

        for (BillingProduct product : list) {
            if (AppHelper.isPriteDorProduct(product.getProductId())) {
                filteredList.add(product);
            }
        }
        return filteredList;
    }

    private void observeBilling() {
        // Both observers use the fragment as lifecycle owner. LiveData delivers values only once
        // the fragment is started, after setupProductList has created the adapter, and stops
        // delivering when the fragment is destroyed.
        BillingManager.getInstance().getBillingClient(requireContext()).getProducts().observe(this, products -> onProductsLoaded(products));

        BillingManager.getInstance().getBillingClient(requireContext()).getLoadingState().observe(this, isLoading -> onLoadingChanged(isLoading));

    }

    private void setupProductList() {
        // Both the product callback and onUnlockClicked dismiss the dialog, so it never stays open
        // under the purchase UI.
        productAdapter = new ProductAdapter(columnCount, new ProductAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(BillingProduct product) {
                BillingManager.getInstance().getBillingClient(requireContext()).launchPurchase(getActivity(), product.getProductDetails());
                dismissAllowingStateLoss();
            }
        });
        productList.setHasFixedSize(true);
        productList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        productList.setItemAnimator(new DefaultItemAnimator());
        productList.setAdapter(productAdapter);
        loadProducts();
    }

    /**
     * Takes a raw List straight from the observer, and the filter's null handling also covers an
     * absent value. A list in which no product passes the filter is treated the same as no
     * products.
     */
    private void onProductsLoaded(List list) {
        List<BillingProduct> supportedProducts = filterSupportedProducts(list);

        if (!supportedProducts.isEmpty()) {
            productAdapter.setProducts(supportedProducts);
            subscriptionInfoGroup.setVisibility(View.VISIBLE);
        } else {
            showRetryState();
        }
    }

    private void onLoadingChanged(Boolean isLoading) {
        // Loading hides the retry button and the list so that only the panel shows. When loading
        // ends, the list becomes visible again, but if the adapter is still empty the retry state
        // replaces it.
        if (isLoading) {
            retryButton.setVisibility(View.GONE);
            productList.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
        } else {
            productList.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
            if (productAdapter != null && productAdapter.getItemCount() == 0) {
                showRetryState();
            }
        }
    }

    private void onSkipClicked(View view) {
        dismissAllowingStateLoss();
    }


    @Override
    public int getTheme() {
        return R.style.FullWidthDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged here and again on every onResume. The first display therefore records one event
        // from each method.
        ScreenNavStats.logScreenNavigation(getContext(), "RemoveAdPurchaseScreen");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.remove_ad_purchase_layout_2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "RemoveAdPurchaseScreen");
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        skipButton = view.findViewById(R.id.skip_btn);
        loadingPanel = view.findViewById(R.id.loading_panel);
        retryButton = view.findViewById(R.id.retry_btn);
        subscriptionInfoGroup = view.findViewById(R.id.group_subscription_info);
        howToCancelView = view.findViewById(R.id.how_to_cancel);
        unlockLayout = view.findViewById(R.id.unlock_layout);
        productList = view.findViewById(R.id.product_list);

        // The click listeners are wired before the billing observers and the fetch, so every
        // button works as soon as the view exists.
        skipButton.setOnClickListener(view1 -> onSkipClicked(view1));
        howToCancelView.setOnClickListener(view1 -> onHowToCancelClicked(view1));
        retryButton.setOnClickListener(view1 -> onRetryClicked(view1));
        unlockLayout.setOnClickListener(view1 -> onUnlockClicked(view1));

        observeBilling();
        setupProductList();
    }
}
