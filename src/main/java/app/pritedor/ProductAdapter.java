/*
 * Lists purchasable billing products in a RecyclerView, each row showing currency, price, a
 * duration label and a highlight line. setProducts swaps in the list and redraws every row.
 * onBindViewHolder fills a row through bindProduct and forwards taps to the optional
 * OnProductClickListener. Labels and highlights come from fixed product-id cases inside
 * bindProduct.
 */
package app.pritedor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import java.util.List;
import java.util.Locale;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private List<BillingProduct> products;
    private OnProductClickListener listener;

    @Override
    public void onBindViewHolder(ProductViewHolder holder, final int position) {
        holder.bindProduct(products.get(position));
        // A tap looks up the product by the position given at bind time, and does nothing when no
        // listener was passed.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProductClick(products.get(position));
                }
            }
        });
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_remover_product_item, parent, false);
        return new ProductViewHolder(root);
    }

    public ProductAdapter(int discountPercentage, OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference rather than a copy and redraws every row; a null list
     * shows no rows.
     */
    public void setProducts(List<BillingProduct> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products != null ? products.size() : 0;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView currencyView;
        private TextView priceView;
        private TextView durationView;
        private TextView highlightView;

        /**
         * The four text views are looked up once per holder, so binding does not search the layout
         * again.
         */
        private ProductViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            currencyView = (TextView) itemView.findViewById(R.id.currency_view);
            priceView = (TextView) rootView.findViewById(R.id.price_view);
            durationView = (TextView) rootView.findViewById(R.id.duration_per_unit);
            highlightView = (TextView) rootView.findViewById(R.id.highlighted_txt_view);
        }

        /**
         * The highlight is chosen in priority order. It starts as the purchase label, becomes the
         * discount label for the yearly-without-trial and one-year remover ids, and becomes top
         * deal for lifetime ids. A free-trial label overrides all of these.
         */
        private void bindProduct(BillingProduct product) {
            double price = (double) product.getPriceMicros() / (double) 1000000;

            int duration = 1;
            boolean hasFreeTrial = false;
            int dayCount = 0;
            String highlightedString = getContext().getString(R.string.purchase);

            // The trial ids set the day count shown later: 3 for the monthly trial and 7 for the
            // yearly one.
            switch (product.getProductId()) {
                case "monthly_pack_with_trial":
                    hasFreeTrial = true;
                    dayCount = 3;
                    break;
                case "monthly_pack_without_trial":
                case "com.draranor.audio_video_manager_ad_remover_for_one_month":
                    duration = 1;
                    break;
                case "yearly_pack_with_trial":
                    hasFreeTrial = true;
                    duration = 1;
                    dayCount = 7;
                    break;
                case "yearly_pack_without_trial":
                case "com.draranor.audio_video_manager_ad_remover_only_for_one_year":
                    highlightedString = getContext().getString(R.string.discount_info);
                    duration = 1;
                    break;

                default:
                    duration = -1;
            }

            currencyView.setText(product.getCurrency());
            // Prices arrive in micros, so 4990000 becomes 4.99 and prints as "4.99". 5000000
            // becomes 5.0, which prints as "5" because whole prices drop their decimals.
            priceView.setText(String.valueOf(Math.floor(price) == price ?
                    String.format(Locale.US, "%d", (int) price) : String.format(Locale.US, "%.2f", price)));
            String durationString;
            // Lifetime ids get the lifetime label and the top-deal highlight, and the yearly ids
            // get the yearly label. Any id not listed gets the monthly label.
            switch (product.getProductId()) {
                case "lifetime_pack":
                case "com.draranor.audio_video_manager_ad_remover_only_for_lifetime":
                case "com.draranor.audio_video_manager_lifetime_product_for_ad_free":
                case "special_price_for_lifetime":
                    durationString = getContext().getString(R.string.lifetime);
                    highlightedString = getContext().getString(R.string.top_deal);
                    break;
                case "com.draranor.audio_video_manager_ad_remover_only_for_one_year":
                case "yearly_pack_with_trial":
                case "yearly_pack_without_trial":
                    durationString = getContext().getString(R.string.yearly);
                    break;

                default:
                    durationString = getContext().getString(R.string.monthly);
            }

            durationView.setText(durationString);
            if (hasFreeTrial) {
                // The day count fills the free-trial string, e.g. 7 for the yearly trial,
                // replacing whatever highlight was picked above.
                highlightedString = getContext().getString(R.string.free_trial_days, dayCount);
            }


            int monthCount = 0;
            String durationString2 = "";
            if (duration > 0) {
                monthCount = duration;
                durationString2 = "" + (monthCount + " " + getContext().getString(
                        product.getProductId().equals("yearly_pack_with_trial")
                                || product.getProductId().equals("yearly_pack_without_trial")
                                || product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year") ?
                                R.string.year : R.string.month));
            } else {
                durationString2 = getContext().getString(R.string.lifetime);
            }


            highlightView.setText(highlightedString);
        }

        /**
         * Strings are resolved through the row view's context.
         */
        private Context getContext() {
            return rootView.getContext();
        }

        private void setClickListener(View.OnClickListener clickListener) {
            // The whole row is the tap target.
            rootView.setOnClickListener(clickListener);
        }
    }

    public interface OnProductClickListener {
        void onProductClick(BillingProduct product);
    }
}
