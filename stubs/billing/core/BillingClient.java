// Stand-in for billing.core.BillingClient (the billing library over Play Billing, which no registry serves; no
// store can be reached here). It answers unpaid: no product is listed, a purchase flow ends without a purchase and
// the owned-purchases list is empty. Only a test's own call (recordTestPurchase) can add a purchase; it then reaches
// the app through the purchases listeners, the same path a completed store purchase takes. Likewise only a test's
// own call (listTestProducts) makes the store list products; listing a product buys nothing.
package billing.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.draranor.billing.model.BillingProduct;
import com.draranor.billing.model.ProductDetails;
import com.draranor.billing.model.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final Companion Companion = new Companion();

    private static final Object LOCK = new Object();
    private static BillingClient instance;
    // Owned purchases. Only recordTestPurchase adds to it.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    // Products the store lists. Only listTestProducts adds to it.
    private static final List<BillingProduct> listedProducts = new ArrayList<>();

    private final BillingConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<List<BillingProduct>> products = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final List<OnResultListener<List<Purchase>>> purchaseListeners = new CopyOnWriteArrayList<>();

    private BillingClient(BillingConfig config) {
        this.config = config;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the client once; later calls keep the first one.
         */
        public void init(@NonNull Context context, @NonNull BillingConfig config) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BillingClient(config);
                }
            }
        }

        /**
         * Throws IllegalStateException until init has run.
         */
        @NonNull
        public BillingClient getInstance() {
            synchronized (LOCK) {
                if (instance == null) {
                    throw new IllegalStateException("BillingClient is not initialized: call init(Context, BillingConfig) first");
                }
                return instance;
            }
        }
    }

    public interface OnResultListener<T> {
        void onResult(T result);
    }

    /**
     * The answer to queryPurchases. A listener gets the owned purchases on the main thread, and again whenever they
     * change.
     */
    public final class PurchasesResult {
        private PurchasesResult() {
        }

        public void addOnResultListener(@NonNull final OnResultListener<List<Purchase>> listener) {
            purchaseListeners.add(listener);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(copyOwnedPurchases());
                }
            });
        }
    }

    @NonNull
    public PurchasesResult queryPurchases() {
        return new PurchasesResult();
    }

    @NonNull
    public LiveData<List<BillingProduct>> getProducts() {
        return products;
    }

    @NonNull
    public LiveData<List<BillingProduct>> getProductsLiveData() {
        return products;
    }

    @NonNull
    public LiveData<List<BillingProduct>> getBillingProducts() {
        return products;
    }

    /**
     * True while a product query runs; never null.
     */
    @NonNull
    public LiveData<Boolean> getLoadingState() {
        return loading;
    }

    @NonNull
    public LiveData<Boolean> getLoadingLiveData() {
        return loading;
    }

    /**
     * Asks the store for the configured products. No store answers here, so the list comes back empty (unless a
     * test listed products).
     */
    public void queryProducts() {
        update(loading, true);
        int configured = config.getSubscriptionSkus().size() + config.getLifetimeSkus().size();
        List<BillingProduct> listed;
        synchronized (LOCK) {
            listed = new ArrayList<>(listedProducts);
        }
        Log.i(TAG, "no store reachable: " + listed.size() + " of " + configured + " configured products listed");
        update(products, listed);
        update(loading, false);
    }

    public void fetchProducts() {
        queryProducts();
    }

    public void refreshProducts() {
        queryProducts();
    }

    public void refresh() {
        queryProducts();
    }

    public void connect() {
        queryProducts();
    }

    /**
     * No store can take the payment, so the flow ends at once without a purchase and nothing changes.
     */
    public void launchPurchaseFlow(@Nullable Activity activity, @NonNull String productId) {
        Log.i(TAG, "purchase flow for " + productId + ": no store reachable, ended without a purchase");
    }

    public void launchPurchaseFlow(@Nullable Activity activity, @NonNull ProductDetails productDetails) {
        launchPurchaseFlow(activity, productDetails.getProductId());
    }

    public void launchPurchase(@Nullable Activity activity, @NonNull String productId) {
        launchPurchaseFlow(activity, productId);
    }

    public void launchPurchase(@Nullable Activity activity, @NonNull ProductDetails productDetails) {
        launchPurchaseFlow(activity, productDetails.getProductId());
    }

    /**
     * For tests only: records sku as owned, then hands the owned purchases to every purchases listener, as a
     * completed store purchase would. Called on the main thread the listeners run at once; from another thread
     * they are posted to the main looper.
     */
    public static void recordTestPurchase(@NonNull String sku) {
        BillingClient client;
        synchronized (LOCK) {
            ownedPurchases.add(new Purchase(sku));
            client = instance;
        }
        if (client != null) {
            client.deliverPurchases();
        }
    }

    /**
     * For tests only: forgets the purchases recorded by recordTestPurchase and tells the listeners (an empty list).
     */
    public static void clearTestPurchases() {
        BillingClient client;
        synchronized (LOCK) {
            ownedPurchases.clear();
            client = instance;
        }
        if (client != null) {
            client.deliverPurchases();
        }
    }

    /**
     * For tests only: the store lists these products from the next query on (an empty list lists none again).
     */
    public static void listTestProducts(@NonNull List<BillingProduct> products) {
        synchronized (LOCK) {
            listedProducts.clear();
            listedProducts.addAll(products);
        }
    }

    private static List<Purchase> copyOwnedPurchases() {
        synchronized (LOCK) {
            return new ArrayList<>(ownedPurchases);
        }
    }

    private void deliverPurchases() {
        final List<Purchase> purchases = copyOwnedPurchases();
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (OnResultListener<List<Purchase>> listener : purchaseListeners) {
                    listener.onResult(new ArrayList<>(purchases));
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            mainHandler.post(delivery);
        }
    }

    private static <T> void update(MutableLiveData<T> liveData, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(value);
        } else {
            liveData.postValue(value);
        }
    }
}
