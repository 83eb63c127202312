/*
 * Shows a list of billing products as selectable price cards in a RecyclerView. The caller
 * supplies the list through setProducts, which rebinds every row, and may set a base and a
 * selected product; those two setters do not notify, so they affect only rows bound afterwards.
 * Each bind turns the product's micros amount into a display price and picks a headline and
 * billing-period label by matching the product id against fixed strings. It styles the card by the
 * product's own isSelected flag, and shows a struck-through old price with a discount percentage
 * only on the row whose id matches the selected product. Clicks on the row or on its radio button
 * go to the one ProductClickListener given at construction.
 */
package app.pritedor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import java.util.List;
import java.util.Locale;

public class ProductAdapter2 extends RecyclerView.Adapter<ProductAdapter2.ProductViewHolder> {
    /**
     * Backing list, held by reference from the caller. It is null until setProducts is called, and
     * getItemCount reports zero until then.
     */
    private List<BillingProduct> products;
    /**
     * Only its product id is read here. It decides which single row shows the old price and
     * discount, and it must be non-null together with baseProduct for that to happen.
     */
    private BillingProduct selectedProduct;
    /**
     * Reference product. Its price is shown struck through and serves as the 100% basis of the
     * discount on the selected row.
     */
    private BillingProduct baseProduct;
    /**
     * May be null; both click paths check it before calling.
     */
    private ProductClickListener listener;

    public interface ProductClickListener {
        void onProductClick(BillingProduct product);
    }

    public ProductAdapter2(ProductClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // The click handler captures the position passed to this bind and looks the product up
        // again when clicked. It therefore reports whatever item sits at that index in the list at
        // click time.
        holder.bind(products.get(position));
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
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, because RecyclerView attaches the item view itself.
        View view = inflater.inflate(R.layout.in_app_product_item, parent, false);
        return new ProductViewHolder(view);
    }

    /**
     * Does not notify the adapter; the new value is applied on the next bind, for example after
     * setProducts.
     */
    public void setSelectedProduct(BillingProduct selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public void setBaseProduct(BillingProduct baseProduct) {
        this.baseProduct = baseProduct;
    }

    public void setProducts(List<BillingProduct> products) {
        this.products = products;
        // Rebinds every row, which is also how values from setSelectedProduct and setBaseProduct
        // become visible.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (products != null) return products.size();
        return 0;
    }

    /**
     * Caches the views of one card. Holders are recycled across positions, so bind must set every
     * property that an earlier bind could have changed.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView
                currencyView, priceView, oldCurrencyView, oldPriceView,
                highlightedTextView, subPeriodView, discountAmountView;
        private RadioButton checkBox;
        private ConstraintLayout productCard, discountCard;
        private TextView extraInfoView;

        private ProductViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            currencyView = itemView.findViewById(R.id.currency_view);
            priceView = rootView.findViewById(R.id.price_view);
            oldCurrencyView = rootView.findViewById(R.id.old_currency_view);
            oldPriceView = rootView.findViewById(R.id.old_price_view);
            highlightedTextView = rootView.findViewById(R.id.highlighted_txt_view);
            subPeriodView = rootView.findViewById(R.id.sub_period);
            discountAmountView = rootView.findViewById(R.id.discount_amount);
            ImageView ivFire = rootView.findViewById(R.id.iv_fire);

            checkBox = rootView.findViewById(R.id.rb_check);
            productCard = rootView.findViewById(R.id.product_item_card);
            discountCard = rootView.findViewById(R.id.discount_card);
            extraInfoView = rootView.findViewById(R.id.extra_info);
        }

        private void bind(final BillingProduct product) {
            // Micros are millionths of the currency unit, so 4990000 becomes 4.99.
            double priceD = product.getPriceAmountMicros() / 1000000.0;
            String defaultHighlight = getRootContext().getString(R.string.purchase);
            // Stays -1 for any id not matched below, which includes the lifetime ids; the
            // sub-period then falls back to the lifetime label. Every matched id sets it to 1.
            int duration = -1;
            int trialDays = 0;
            boolean hasIntroPrice = false;
            currencyView.setText(product.getCurrency());

            // Only the trial ids set hasIntroPrice and trialDays: 3 days for the weekly and
            // monthly trial ids and 7 for the yearly one. These later replace the headline with
            // the free-trial text.
            if (product.getProductId().equals("weekly_pack_without_trial")) {
                duration = 1;
            } else if (product.getProductId().equals("weekly_pack_with_trial_2") ||
                    product.getProductId().equals("monthly_pack_with_trial")) {
                hasIntroPrice = true;
                duration = 1;
                trialDays = 3;
            } else if (product.getProductId().equals("monthly_pack_without_trial")) {
                hasIntroPrice = false;
                duration = 1;
            } else if (product.getProductId().equals("yearly_pack_with_trial")) {
                hasIntroPrice = true;
                duration = 1;
                trialDays = 7;
            } else if (product.getProductId().equals("yearly_pack_without_trial")) {
                hasIntroPrice = false;
                defaultHighlight = getRootContext().getString(R.string.discount_info);
                duration = 1;
            } else if (product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_for_one_month")) {
                hasIntroPrice = false;
                priceD = priceD / 1.0;
                duration = 1;
            } else if (product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year")) {
                hasIntroPrice = false;
                defaultHighlight = getRootContext().getString(R.string.discount_info);
                duration = 1;
            } else if (product.getProductId().equals("yearly_pack_with_introductory_price")) {
                hasIntroPrice = false;
                duration = 1;
            }

            // Whole amounts print without decimals and others with two, so 5.0 shows as 5 and 4.99
            // as 4.99. Locale.US keeps a dot as the decimal separator.
            if (Math.floor(priceD) == priceD) {
                priceView.setText(String.valueOf(String.format(Locale.US, "%d", (int) priceD)));
            } else {
                priceView.setText(String.valueOf(String.format(Locale.US, "%.2f", priceD)));
            }

            // The headline is first chosen by billing period; any id not listed as lifetime,
            // yearly or weekly gets the monthly label.
            String highlightedText = "";
            if (product.getProductId().equals("lifetime_pack") ||
                    product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_lifetime") ||
                    product.getProductId().equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free") ||
                    product.getProductId().equals("special_price_for_lifetime")) {
                highlightedText = getRootContext().getString(R.string.lifetime);
                defaultHighlight = getRootContext().getString(R.string.one_time_buy);
            } else if (product.getProductId().equals("yearly_pack_with_trial") ||
                    product.getProductId().equals("yearly_pack_without_trial") ||
                    product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year") ||
                    product.getProductId().equals("yearly_pack_with_introductory_price")) {
                highlightedText = getRootContext().getString(R.string.yearly);
            } else if (product.getProductId().equals("weekly_pack_without_trial") ||
                    product.getProductId().equals("weekly_pack_with_trial_2")) {
                highlightedText = getRootContext().getString(R.string.weekly);
            } else {
                highlightedText = getRootContext().getString(R.string.monthly);
            }

            // Overrides apply in priority order: trial text, then introductory-price text, then
            // the one-time-buy text. Only the lifetime branch above sets defaultHighlight to
            // one-time-buy, so lifetime rows end up showing it instead of the lifetime label.
            if (hasIntroPrice) {
                highlightedText = getRootContext().getString(R.string.free_trial_days, trialDays);
            } else if (product.getProductId().equals("yearly_pack_with_introductory_price")) {
                // Fall back to the default highlight when the introductory price can't be read
                try {
                    double introWeeklyCost = product.getIntroductoryPriceAmountMicros() / 1000000.0;
                    // Concatenates the raw double after the currency code, so USD with 1990000
                    // micros gives USD1.99. The suffix built from the first and month strings
                    // follows.
                    highlightedText = "" + product.getCurrency() + introWeeklyCost;
                    try {
                        highlightedText += String.format(" / %s %s", getRootContext().getString(R.string.first),
                                getRootContext().getString(R.string.month));
                    } catch (Exception ignored) {}
                } catch (Exception e) {
                    // At this point defaultHighlight is still the purchase string, because this id
                    // leaves it unchanged.
                    highlightedText = defaultHighlight;
                }
            } else if (defaultHighlight.equals(getRootContext().getString(R.string.one_time_buy))) {
                highlightedText = defaultHighlight;
            }
            highlightedTextView.setText(highlightedText);

            String subPeriod;
            // Every matched id has a positive duration, so the period word is prefixed with 1,
            // e.g. 1 followed by the year string. Unmatched ids show the lifetime label instead.
            if (duration > 0) {
                if (product.getProductId().equals("yearly_pack_with_trial") ||
                        product.getProductId().equals("yearly_pack_without_trial") ||
                        product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year") ||
                        product.getProductId().equals("yearly_pack_with_introductory_price")) {
                    subPeriod = "" + duration + " " + getRootContext().getString(R.string.year);
                } else if (product.getProductId().equals("weekly_pack_without_trial") ||
                        product.getProductId().equals("weekly_pack_with_trial_2")) {
                    subPeriod = "" + duration + " " + getRootContext().getString(R.string.week);
                } else {
                    subPeriod = "" + duration + " " + getRootContext().getString(R.string.month);
                }
            } else {
                subPeriod = getRootContext().getString(R.string.lifetime);
            }
            subPeriodView.setText(subPeriod);

            // Change the view properties for the selected item
            if (product.isSelected()) {
                // Vertical gradient from the top of the text down one text-size height; CLAMP
                // extends the edge colors beyond it. A paint shader overrides the text color, so
                // this branch sets no color on these two views.
                Shader highlightedTextViewTextShader = new LinearGradient(
                        0, 0, 0, highlightedTextView.getTextSize(),
                        new int[]{
                                Color.parseColor("#FFAC00"),
                                Color.parseColor("#FF3200")
                        }, null, Shader.TileMode.CLAMP);
                Shader subPeriodTextShader = new LinearGradient(
                        0, 0, 0, subPeriodView.getTextSize(),
                        new int[]{
                                Color.parseColor("#FFAC00"),
                                Color.parseColor("#FF3200")
                        }, null, Shader.TileMode.CLAMP);

                productCard.setBackground(getRootContext().getResources()
                        .getDrawable(R.drawable.rounded_border_white_32));
                priceView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.light_black));
                currencyView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.light_black));
                oldPriceView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.light_black));
                oldCurrencyView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.light_black));
                extraInfoView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.light_black));
                highlightedTextView.getPaint().setShader(highlightedTextViewTextShader);
                subPeriodView.getPaint().setShader(subPeriodTextShader);
                checkBox.setChecked(true);

            } else {
                // The shaders are cleared below because a recycled holder may still carry the
                // gradient from a selected product.
                productCard.setBackground(getRootContext().getResources()
                        .getDrawable(R.drawable.rounded_border_transparent_32));

                highlightedTextView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                subPeriodView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                priceView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                currencyView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                oldPriceView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                oldCurrencyView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                extraInfoView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                highlightedTextView.getPaint().setShader(null);
                subPeriodView.getPaint().setShader(null);
                checkBox.setChecked(false);
            }
            // Unlike the row click, this passes the product captured at bind time rather than
            // re-reading the list.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onProductClick(product);
                    }
                }
            });

            // if the current product is the selected one
            // set the discounted info as view properties
            boolean isSelectedProduct = false;
            // Matched by product id, not by reference, so an equal product taken from another list
            // instance still counts.
            if (baseProduct != null && selectedProduct != null &&
                    product.getProductId().equals(selectedProduct.getProductId()))
                isSelectedProduct = true;
            // This one visibility value drives the old currency, old price and discount card
            // together at the end of bind.
            int validityPeriod = isSelectedProduct == true && baseProduct != null
                    ? View.VISIBLE : View.GONE;
            if (validityPeriod == View.VISIBLE) {
                double oldPriceD = baseProduct.getPriceAmountMicros() / 1000000.0;
                if (Math.floor(oldPriceD) == oldPriceD) {
                    oldPriceView.setText(String.valueOf(
                            String.format(Locale.US, "%d", (int) oldPriceD)));
                } else {
                    oldPriceView.setText(String.valueOf(
                            String.format(Locale.US, "%.2f", oldPriceD)));
                }
                oldCurrencyView.setText(baseProduct.getCurrency());
                // Shown when parsing fails: a price string with no digits throws
                // NumberFormatException, and a null price string throws NullPointerException.
                int discountedAmount = 50;
                try {
                    // Parses the formatted price strings rather than the micros, keeping only
                    // digits and dots, so $9.99 becomes 9.99.
                    Double selectedProductNp = Double.valueOf(selectedProduct.getPrice()
                            .replaceAll("[^\\.0123456789]", ""));
                    Double baseProductNp = Double.valueOf(baseProduct.getPrice()
                            .replaceAll("[^\\.0123456789]", ""));

                    Double amountReduced = baseProductNp - selectedProductNp;
                    // The percentage is rounded up. Base 9.99 and selected 4.99 give a reduction
                    // of 5.00; 5.00 / 9.99 * 100 = 50.05, which shows as 51%.
                    discountedAmount = (int) Math.ceil(amountReduced / baseProductNp * 100);
                } catch (NumberFormatException nfe) {
                } catch (NullPointerException npe) {
                }
                discountAmountView.setText(String.format(Locale.US, "%d%%", discountedAmount));
                // Strike-through is added and never removed; on other rows these views are hidden
                // instead.
                oldCurrencyView.setPaintFlags(oldCurrencyView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            oldCurrencyView.setVisibility(validityPeriod);
            oldPriceView.setVisibility(validityPeriod);
            discountCard.setVisibility(validityPeriod);
        }

        /**
         * Context of the inflated item view, used for every string, drawable and color lookup in
         * bind.
         */
        private Context getRootContext() {
            return rootView.getContext();
        }

        private void setClickListener(View.OnClickListener onClickListener) {
            this.rootView.setOnClickListener(onClickListener);
        }
    }
}
