/*
 * Renders billing products as selectable price cards in a RecyclerView using the
 * in_app_product_item_v2 layout. setProducts supplies the list and rebinds all rows. The regular
 * prices for weekly, monthly, yearly and lifetime plans and a base product are set separately, and
 * they take effect on the next bind because their setters do not notify. Each bind formats the
 * product's micros price, picks a headline and period label by product id, and styles and resizes
 * the card by the product's isSelected flag. When a base product is set, it compares the product's
 * price with the regular price of its period to show a struck-through old price and a discount
 * percentage. Row and radio-button clicks go to the ProductV2ClickListener given at construction.
 */
package app.pritedor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import java.util.List;
import java.util.Locale;

public class ProductV2Adapter extends RecyclerView.Adapter<ProductV2Adapter.ProductV2ViewHolder> {
    private List<BillingProduct> products;
    /**
     * Acts only as a switch. While it is null no row shows an old price or discount, and bind
     * never reads its price.
     */
    private BillingProduct baseProduct = null;
    /**
     * Regular price for each billing period in currency units; bind picks one by product id as the
     * old price. A value of 0 hides the discount for that period: a positive price against 0 gives
     * -Infinity, which casts to Integer.MIN_VALUE and fails the greater-than-zero check.
     */
    private double weeklyPrice = 0d;
    private double monthlyPrice = 0d;
    private double yearlyPrice = 0d;
    private double lifetimePrice = 0d;
    /**
     * May be null; both click paths check it first.
     */
    private ProductV2ClickListener listener;

    public interface ProductV2ClickListener {
        void onProductClick(BillingProduct product);
    }

    public ProductV2Adapter(ProductV2ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ProductV2ViewHolder holder, int position) {
        // The click handler re-reads the list at the position captured here, so it reports the
        // item at that index when the click happens.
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
    public ProductV2ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, because RecyclerView adds the view to the parent itself.
        View view = inflater.inflate(R.layout.in_app_product_item_v2, parent, false);
        return new ProductV2ViewHolder(view);
    }

    /**
     * Like the other price and base setters, does not notify; the value shows on the next bind.
     */
    public void setLifetimePrice(double lifetimePrice) {
        this.lifetimePrice = lifetimePrice;
    }

    public void setMonthlyPrice(double monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }

    public void setProducts(List<BillingProduct> products) {
        this.products = products;
        // Full rebind, which also applies prices and the base product set earlier.
        notifyDataSetChanged();
    }

    public void setWeeklyPrice(double weeklyPrice) {
        this.weeklyPrice = weeklyPrice;
    }

    public void setBaseProduct(BillingProduct baseProduct) {
        this.baseProduct = baseProduct;
    }

    public void setYearlyPrice(double yearlyPrice) {
        this.yearlyPrice = yearlyPrice;
    }

    @Override
    public int getItemCount() {
        if (products != null) return products.size();
        return 0;
    }

    /**
     * Holds one card's views. Holders are recycled, so both styling branches in bind set the same
     * sizes, colors and backgrounds to undo a previous bind.
     */
    public class ProductV2ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView
                currencyView, priceView, oldCurrencyView, oldPriceView,
                highlightedTextView, subPeriodView, discountAmountView;
        private TextView discountOffView;
        private TextView discountAmountPercentView;
        private RadioButton checkBox;
        private ConstraintLayout productCard, discountCard;


        private ProductV2ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            currencyView = itemView.findViewById(R.id.currency_view);
            priceView = rootView.findViewById(R.id.price_view);
            oldCurrencyView = rootView.findViewById(R.id.old_currency_view);
            oldPriceView = rootView.findViewById(R.id.old_price_view);
            highlightedTextView = rootView.findViewById(R.id.highlighted_txt_view);
            subPeriodView = rootView.findViewById(R.id.sub_period);
            discountAmountView = rootView.findViewById(R.id.discount_amount);

            checkBox = rootView.findViewById(R.id.rb_check);
            productCard = rootView.findViewById(R.id.product_item_card);
            discountCard = rootView.findViewById(R.id.discount_card);


            discountOffView = rootView.findViewById(R.id.discountOff);
            discountAmountPercentView = rootView.findViewById(R.id.discount_amount_percent);

        }

        private void bind(final BillingProduct product) {
            // Converts micros to currency units, so 29990000 becomes 29.99.
            double priceD = product.getPriceAmountMicros() / 1000000.0;
            String defaultHighlight = getRootContext().getString(R.string.purchase);
            // Stays -1 for unmatched ids, including the lifetime ids, which makes the period label
            // fall back to the lifetime string.
            int duration = -1;
            int trialDays = 0;
            boolean hasIntroPrice = false;
            currencyView.setText(product.getCurrency());
            // Only the three trial ids set hasIntroPrice: 3 trial days for the weekly and monthly
            // trial ids and 7 for the yearly one.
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

            // Whole amounts print without decimals (5.0 as 5) and others with two (4.99);
            // Locale.US fixes the dot separator.
            if (Math.floor(priceD) == priceD) {
                priceView.setText(String.valueOf(String.format(Locale.US, "%d", (int) priceD)));
            } else {
                priceView.setText(String.valueOf(String.format(Locale.US, "%.2f", priceD)));
            }

            // Picked by period first; any id outside the lifetime, yearly and weekly lists gets
            // the monthly label.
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

            // Overrides apply in priority order. The last branch matches only lifetime ids, the
            // only ones that set defaultHighlight to the one-time-buy string, and it replaces
            // their lifetime label.
            if (hasIntroPrice) {
                highlightedText = getRootContext().getString(R.string.free_trial_days, trialDays);
            } else if (product.getProductId().equals("yearly_pack_with_introductory_price")) {
                // Fall back to the default highlight when the introductory price can't be read
                try {
                    double introWeeklyCost = product.getIntroductoryPriceAmountMicros() / 1000000.0;
                    // Appends the raw double after the currency code, so USD with 1990000 micros
                    // gives USD1.99, followed by the first and month strings.
                    highlightedText = "" + product.getCurrency() + introWeeklyCost;
                    try {
                        highlightedText += String.format(" / %s %s", getRootContext().getString(R.string.first),
                                getRootContext().getString(R.string.month));
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    // defaultHighlight is still the purchase string here, because this id leaves
                    // it unchanged.
                    highlightedText = defaultHighlight;
                }
            } else if (defaultHighlight.equals(getRootContext().getString(R.string.one_time_buy))) {
                highlightedText = defaultHighlight;
            }

            highlightedTextView.setText(highlightedText);

            String subPeriod;
            // The label carries no leading count: it is the yearly, weekly or monthly string
            // alone, and the lifetime string for unmatched ids.
            if (duration > 0) {
                if (product.getProductId().equals("yearly_pack_with_trial") ||
                        product.getProductId().equals("yearly_pack_without_trial") ||
                        product.getProductId().equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year") ||
                        product.getProductId().equals("yearly_pack_with_introductory_price")) {
                    subPeriod = "" + getRootContext().getString(R.string.yearly);
                } else if (product.getProductId().equals("weekly_pack_without_trial") ||
                        product.getProductId().equals("weekly_pack_with_trial_2")) {
                    subPeriod = "" + getRootContext().getString(R.string.weekly);
                } else {
                    subPeriod = "" + getRootContext().getString(R.string.monthly);
                }
            } else {
                subPeriod = getRootContext().getString(R.string.lifetime);
            }
            subPeriodView.setText(subPeriod);

            // Change the view properties for the selected item
            if (product.isSelected()) {
                // Vertical multi-stop gradient spanning one text-size height from the top; CLAMP
                // extends the end colors. Only the headline gets a shader here, while the period
                // label is set to plain white.
                Shader highlightedTextViewTextShader = new LinearGradient(
                        0, 0, 0, highlightedTextView.getTextSize(),
                        new int[]{
                                Color.parseColor("#E9A71F"),
                                Color.parseColor("#FFF98F"),
                                Color.parseColor("#FFF88E"),
                                Color.parseColor("#F4C421")
                        }, null, Shader.TileMode.CLAMP);
                Shader subPeriodTextShader = new LinearGradient(
                        0, 0, 0, subPeriodView.getTextSize(),
                        new int[]{
                                Color.parseColor("#E9A71F"),
                                Color.parseColor("#FFF98F"),
                                Color.parseColor("#FFF88E"),
                                Color.parseColor("#F4C421")
                        }, null, Shader.TileMode.CLAMP);


                // Selected cards switch both the card and discount-card backgrounds. Their text
                // sizes are 2 sp larger than in the unselected branch, and 1 sp larger for the OFF
                // and % labels.
                productCard.setBackground(getRootContext().getResources()
                        .getDrawable(R.drawable.rounded_border_golden));

                discountCard.setBackground(getRootContext().getResources().getDrawable(R.drawable.ic_discount_card_golden));

                priceView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                currencyView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                oldPriceView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.off_white));
                oldCurrencyView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.off_white));
                highlightedTextView.getPaint().setShader(highlightedTextViewTextShader);
                subPeriodView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                checkBox.setChecked(true);

                highlightedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                subPeriodView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                currencyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                oldPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                oldCurrencyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                discountAmountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                discountOffView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                discountAmountPercentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

            } else {
                // The headline shader is cleared below because a recycled holder may still carry
                // it from a selected product, and the text color alone would not show through it.
                productCard.setBackground(getRootContext().getResources()
                        .getDrawable(R.drawable.rounded_with_border_transparent));
                discountCard.setBackground(getRootContext().getResources().getDrawable(R.drawable.ic_discount_card_grey));

                highlightedTextView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                subPeriodView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                priceView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                currencyView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                oldPriceView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.off_white));
                oldCurrencyView.setTextColor(getRootContext().getResources()
                        .getColor(R.color.off_white));
                highlightedTextView.getPaint().setShader(null);
                subPeriodView.setTextColor(getRootContext().getResources()
                        .getColor(com.arthenica.ffmpegkit.R.color.white));
                checkBox.setChecked(false);
                highlightedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                subPeriodView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                currencyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                oldPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                oldCurrencyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                discountAmountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                discountOffView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                discountAmountPercentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            }
            // Passes the product captured at bind time, not the list entry at a position.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onProductClick(product);
                    }
                }
            });

            // Show the regular price of the product's billing period as the old price
            double basePrice = 0d;
            // Without a base product this block is skipped, and the old price and discount views
            // are hidden at the end.
            if (baseProduct != null) {
                // Ids not listed here, such as the ad-remover ids, keep basePrice 0 and so never
                // show a discount.
                if (product.getProductId().equals("weekly_pack_without_trial") ||
                        product.getProductId().equals("weekly_pack_with_trial_2")) {
                    basePrice = weeklyPrice;
                } else if (product.getProductId().equals("monthly_pack_without_trial") ||
                        product.getProductId().equals("monthly_pack_with_trial")) {
                    basePrice = monthlyPrice;
                } else if (product.getProductId().equals("yearly_pack_without_trial") ||
                        product.getProductId().equals("yearly_pack_with_trial")
                        || product.getProductId().equals("yearly_pack_with_introductory_price")) {
                    basePrice = yearlyPrice;
                } else if (product.getProductId().equals("lifetime_pack") ||
                        product.getProductId().equals("special_price_for_lifetime")) {
                    basePrice = lifetimePrice;
                }

                // Uses the same whole-or-two-decimals formatting as the current price; a basePrice
                // of 0 prints as 0 before being hidden.
                if (Math.floor(basePrice) == basePrice) {
                    oldPriceView.setText(String.valueOf(String.format(Locale.US, "%d", (int) basePrice)));
                } else {
                    oldPriceView.setText(String.valueOf(String.format(Locale.US, "%.2f", basePrice)));
                }

                // The product's own currency is shown next to the old price, not the base
                // product's.
                oldCurrencyView.setText(product.getCurrency());

                int discountedAmount = 0;
                try {
                    Double planProductNp = product.getPriceAmountMicros() / 1_000_000.0;
                    Double amountReduced = basePrice - planProductNp;
                    // The percentage is rounded up: yearlyPrice 59.99 and product price 29.99 give
                    // 30.00 / 59.99 * 100 = 50.008, which shows as 51. A product price at or above
                    // basePrice gives 0 or less, which hides the discount.
                    discountedAmount = (int) Math.ceil(amountReduced / basePrice * 100);
                } catch (NumberFormatException nfe) {
                } catch (NullPointerException npe) {
                }

                // Only a positive discount shows the struck-through old price, the number, and the
                // OFF and % labels.
                if (discountedAmount > 0) {
                    discountAmountView.setText(String.format(Locale.US, "%d", discountedAmount));

                    discountOffView.setText("OFF");
                    discountAmountPercentView.setText("%");
                    oldCurrencyView.setPaintFlags(oldCurrencyView.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceView.setPaintFlags(oldPriceView.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                    oldCurrencyView.setVisibility(View.VISIBLE);
                    oldPriceView.setVisibility(View.VISIBLE);
                    discountCard.setVisibility(View.VISIBLE);

                    // Returning here skips the hiding below; every other path, including a missing
                    // base product, ends with those views hidden.
                    return;
                }
            }
            oldCurrencyView.setVisibility(View.GONE);
            oldPriceView.setVisibility(View.GONE);
            discountCard.setVisibility(View.GONE);
        }

        /**
         * Context of the item view, used for every resource lookup in bind.
         */
        private Context getRootContext() {
            return rootView.getContext();
        }

        private void setClickListener(View.OnClickListener onClickListener) {
            this.rootView.setOnClickListener(onClickListener);
        }
    }
}
