/*
 * Shows one sale offer with a live countdown. onCreate must run first, because it fills the
 * lateinit payload and template from the arguments. onCreateView then inflates that template's
 * layout, fills three texts and starts two CountdownSwitcher objects. Those objects are kept in
 * fields that onDestroyView stops and that the seconds restart checks.
 */
package com.selsatra.sale.banner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selsatra.sale.banner.binding.FrameBannerBinding
import com.selsatra.sale.banner.binding.LinearBannerBinding
import com.selsatra.sale.banner.binding.SwitcherBannerBinding

/**
 * Sale banner shown in a host container. Built by [BannerFragmentFactory] with the payload
 * ("key.payload") and the template ordinal ("key.temp.type"). It counts down the minutes left
 * (minutes and seconds switchers), reports a tap as [BannerCallback.onBannerShown] and the end of
 * the countdown as [BannerCallback.onBannerDismissed].
 */
class BannerFragment : Fragment() {

    /**
     * Null until setCallback; each call through it is null-safe, so the banner also runs without
     * one.
     */
    private var callback: BannerCallback? = null
    private var minutes: CountdownSwitcher? = null
    private var seconds: CountdownSwitcher? = null
    private lateinit var payload: BannerPayload
    private lateinit var template: BannerTemplate

    fun setCallback(callback: BannerCallback) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        payload = args.getSerializable("key.payload") as BannerPayload
        // Looked up by ordinal, so reordering BannerTemplate changes which layout stored arguments
        // select, and a value outside 0..2 throws.
        template = BannerTemplate.values()[args.getInt("key.temp.type")]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View
        when (template) {
            BannerTemplate.TEMPLATE_1 -> {
                val binding = FrameBannerBinding.inflate(inflater, container, false)
                root = binding.root
                bindTexts(binding.titleText, binding.descriptionText, binding.secondaryText)
                startCountdown(binding.includedBinding.primarySwitcher, binding.includedBinding.secondarySwitcher)
            }
            BannerTemplate.TEMPLATE_2 -> {
                val binding = LinearBannerBinding.inflate(inflater, container, false)
                root = binding.root
                bindTexts(binding.titleText, binding.descriptionText, binding.secondaryText)
                startCountdown(binding.includedBinding.primarySwitcher, binding.includedBinding.secondarySwitcher)
            }
            BannerTemplate.TEMPLATE_3 -> {
                val binding = SwitcherBannerBinding.inflate(inflater, container, false)
                root = binding.root
                bindTexts(binding.titleText, binding.descriptionText, binding.footerText)
                startCountdown(binding.primarySwitcher, binding.secondarySwitcher)
            }
        }
        root.setOnClickListener { callback?.onBannerShown(payload) }
        // Reported each time the view is created, so a view rebuilt after onDestroyView reports
        // the selection again.
        callback?.onBannerSelected(template, payload)
        return root
    }

    override fun onDestroyView() {
        // Stopping before dropping the references keeps ticks from reaching switchers of a
        // destroyed view; the null seconds field also cancels a pending restart.
        minutes?.stop()
        seconds?.stop()
        minutes = null
        seconds = null
        super.onDestroyView()
    }

    private fun bindTexts(title: TextView, description: TextView, footer: TextView) {
        title.text = payload.title
        // If percentOff returns 40, the text reads "-40%".
        description.text = String.format("-%d%%", percentOff(payload.salePrice, payload.originalPrice))
        footer.text = getString(StringIds.stringFooter)
    }

    /**
     * The minutes switcher steps once a minute from the minutes left down to 0; the seconds
     * switcher runs 59..0 each minute. When both have reached 0 the offer is over.
     */
    private fun startCountdown(minuteSwitcher: TextSwitcher, secondSwitcher: TextSwitcher) {
        // The seconds switcher covers the current minute, so with 10 minutes left the display
        // starts at 9 and 59; 0 or a negative count starts at 0.
        val startMinutes = (payload.remainingMinutes - 1).coerceAtLeast(0).toInt()
        // Its tick reports the minutes left, clamped at 0 since the count can step below its end.
        val minuteCountdown = CountdownSwitcher(minuteSwitcher, 60_000L, { left ->
            callback?.onBannerProgress(payload, left.coerceAtLeast(0))
        })
        val secondCountdown = CountdownSwitcher(secondSwitcher, 1000L)
        // Each time the seconds run out, either the minutes are spent and the banner is dismissed,
        // or the seconds restart at 59 a second later.
        secondCountdown.onFinish = {
            // After finishing, the minutes countdown stands one below its end.
            if (minuteCountdown.count < minuteCountdown.end) {
                callback?.onBannerDismissed(payload)
            } else {
                // The identity check skips the restart if onDestroyView nulled the field or a
                // newer countdown replaced it during the delay.
                secondSwitcher.postDelayed({ if (seconds === secondCountdown) secondCountdown.start(59, 0) }, 1000L)
            }
        }
        minutes = minuteCountdown
        seconds = secondCountdown
        minuteCountdown.start(startMinutes, 0)
        secondCountdown.start(59, 0)
    }
}
