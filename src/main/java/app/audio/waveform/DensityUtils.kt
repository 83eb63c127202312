package app.audio.waveform

import android.content.Context
import android.util.TypedValue

/**
 * context must be non-null or dpToPx throws. Example: 16dp at density 2.0 gives 32f.
 */
object DensityUtils {
    /**
     * convert dp to px
     *
     * @param context
     * @param dp
     * @return float
     */
    
    @JvmStatic
    fun dpToPx(
        context: Context?,
        dp: Int,
    ): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context!!.resources.displayMetrics
    )
}
