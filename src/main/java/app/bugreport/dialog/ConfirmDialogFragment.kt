/*
 * Shows a full-width confirmation dialog built from a custom layout. newInstance puts its texts
 * into the fragment arguments, and onCreateDialog reads them back. onAttach captures the hosting
 * context as listener when it implements ConfirmDialogListener, and button and checkbox clicks are
 * forwarded to it; otherwise clicks do nothing. The negative and neutral buttons get a label and
 * are made visible only when text for them was supplied.
 */
package app.bugreport.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.bugreport.R

class ConfirmDialogFragment : DialogFragment() {

    /**
     * These views are looked up from the dialog in setupViews. They stay null before
     * onCreateDialog runs and when the layout lacks the id.
     */
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var checkBox: CheckBox? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    private var neutralButton: Button? = null

    /**
     * Set only in onAttach, and only when the host context implements ConfirmDialogListener.
     */
    private var listener: ConfirmDialogListener? = null

    /**
     * A null text argument leaves the layout's own text in place for that view.
     */
    private fun setupViews(
        dialog: Dialog,
        title: String?,
        message: String?,
        positive: String?,
        negative: String?,
        neutral: String?
    ) {
        titleView = dialog.findViewById(R.id.title)
        messageView = dialog.findViewById(R.id.message)
        checkBox = dialog.findViewById(R.id.checkBox)
        positiveButton = dialog.findViewById(R.id.positive)
        negativeButton = dialog.findViewById(R.id.negative)
        neutralButton = dialog.findViewById(R.id.neutral)

        title?.let {
            titleView?.text = it
        }

        message?.let {
            messageView?.text = it
        }

        positive?.let {
            positiveButton?.text = it
        }

        // Visibility is changed only here, so without a label the negative button keeps whatever
        // visibility the layout gives it.
        negative?.let {
            negativeButton?.text = it
            negativeButton?.visibility = View.VISIBLE
        }

        neutral?.let {
            neutralButton?.text = it
            neutralButton?.visibility = View.VISIBLE
        }

        checkBox?.setOnClickListener {
            onCheckboxClicked(it)
        }

        positiveButton?.setOnClickListener {
            onPositiveClicked(it)
        }

        negativeButton?.setOnClickListener {
            onNegativeClicked(it)
        }

        neutralButton?.setOnClickListener {
            onNeutralClicked(it)
        }
    }

    /**
     * Sends the state after the click; the == true comparison turns a missing checkbox into false.
     */
    private fun onCheckboxClicked(view: View) {
        listener?.onCheckedChanged(checkBox?.isChecked == true)
    }

    /**
     * Each button handler passes the fragment itself, which gives the listener access to it, for
     * example to dismiss it.
     */
    private fun onPositiveClicked(view: View) {
        listener?.onPositive(this)
    }

    private fun onNegativeClicked(view: View) {
        listener?.onNegative(this)
    }

    private fun onNeutralClicked(view: View) {
        listener?.onNeutral(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ConfirmDialogListener) {
            listener = context
        }
    }

    /**
     * The super result is discarded. A plain Dialog with the custom layout is returned instead,
     * stretched to full width and wrapped to its content height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.confirmDialog)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The texts come from the arguments set by newInstance, so they are available again when
        // the fragment is recreated from saved state.
        val title: String? = arguments?.getString("title")
        val message: String? = arguments?.getString("message")
        val positive: String? = arguments?.getString("positive")
        val negative: String? = arguments?.getString("negative")
        val neutral: String? = arguments?.getString("neutral")

        setupViews(dialog, title, message, positive, negative, neutral)

        return dialog
    }

    companion object Factory {
        fun newInstance(
            title: String? = null,
            message: String? = null,
            positive: String? = null,
            negative: String? = null,
            neutral: String? = null
        ): ConfirmDialogFragment {
            // Every key is stored even when its value is null, so getString returns null for it
            // and setupViews keeps the layout's default for that view.
            val confirmDialogFragment = ConfirmDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positive", positive)
            args.putString("negative", negative)
            args.putString("neutral", neutral)
            confirmDialogFragment.arguments = args
            return confirmDialogFragment
        }
    }
}
