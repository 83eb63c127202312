/*
 * Shows one sale offer as a dialog. newInstance puts the payload into the arguments, and
 * onCreateDialog reads it back, fills the layout and wires the buttons. Both buttons and onCancel
 * end in onBuy or onDismissed. Listeners live in plain fields, so a dialog recreated by the system
 * has none until they are set again.
 */
package com.selsatra.sale.banner

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.draranor.video_converter_compressor.R
import com.selsatra.sale.banner.binding.ConstraintBannerBinding
import java.util.Locale

/**
 * The sale offer as a dialog: regular price struck through, sale price and percentage off. "Buy"
 * reports the payload as clicked to whichever listener the caller set; cancel, back or a tap
 * outside reports it as dismissed.
 */
class SaleBannerDialog : DialogFragment() {

    /**
     * The three interfaces carry the same two events; any mix of them may be set, and each one
     * that is set is called.
     */
    interface Listener {
        fun onBannerClicked(payload: BannerPayload)
        fun onBannerDismissed(payload: BannerPayload)
    }

    interface BannerListener {
        fun onBuyClicked(payload: BannerPayload)
        fun onDismissed(payload: BannerPayload)
    }

    interface Callback {
        fun onBannerClick(payload: BannerPayload)
        fun onBannerDismiss(payload: BannerPayload)
    }

    private var listener: Listener? = null
    private var bannerListener: BannerListener? = null
    private var callback: Callback? = null
    private lateinit var payload: BannerPayload

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Overloaded on the parameter type, so the argument's declared type picks which field is
     * filled.
     */
    fun setListener(listener: BannerListener) {
        this.bannerListener = listener
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs the arguments set by newInstance; without them requireArguments throws.
        payload = requireArguments().getSerializable(KEY_PAYLOAD) as BannerPayload
        val binding = ConstraintBannerBinding.inflate(layoutInflater, null, false)
        binding.titleText.text = payload.title
        binding.subtitleText.text = getString(StringIds.stringSecondary)
        binding.captionText.text = String.format("-%d%%", percentOff(payload.salePrice, payload.originalPrice))
        binding.detailText.text = formatPrice(payload.originalPrice)
        // The OR keeps the view's other paint flags.
        binding.detailText.paintFlags = binding.detailText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        binding.noteText.text = formatPrice(payload.salePrice)
        return AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .setPositiveButton(R.string.buy_now) { _, _ -> onBuy() }
            .setNegativeButton(R.string.cancel) { _, _ -> onDismissed() }
            .create()
    }

    /**
     * Covers back and a tap outside; the cancel button dismisses without cancelling, so each path
     * reports dismissed once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissed()
    }

    private fun formatPrice(price: Float): String {
        // A USD price of 4.5 gives "USD 4.50"; a null code leaves a leading space that trim
        // removes, and the default locale may write the decimal with a comma.
        return String.format(Locale.getDefault(), "%s %.2f", payload.currencyCode ?: "", price).trim()
    }

    private fun onBuy() {
        listener?.onBannerClicked(payload)
        bannerListener?.onBuyClicked(payload)
        callback?.onBannerClick(payload)
    }

    private fun onDismissed() {
        listener?.onBannerDismissed(payload)
        bannerListener?.onDismissed(payload)
        callback?.onBannerDismiss(payload)
    }

    companion object {
        private const val KEY_PAYLOAD = "key.payload"

        fun newInstance(payload: BannerPayload): SaleBannerDialog {
            return SaleBannerDialog().apply {
                arguments = Bundle().apply { putSerializable(KEY_PAYLOAD, payload) }
            }
        }
    }
}
