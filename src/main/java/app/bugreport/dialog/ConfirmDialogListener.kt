package app.bugreport.dialog

import androidx.fragment.app.DialogFragment

/**
 * Host of ConfirmDialogFragment: hears the check box and the three buttons.
 */
interface ConfirmDialogListener {
    fun onCheckedChanged(isChecked: Boolean)

    fun onPositive(dialog: DialogFragment)

    fun onNegative(dialog: DialogFragment)

    fun onNeutral(dialog: DialogFragment)
}
