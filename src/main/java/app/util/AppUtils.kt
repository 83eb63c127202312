/*
 * Helpers for Android code: today's date as text, a check that an Activity or Fragment is still
 * usable, and a walk up wrapped contexts to their Activity.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object AppUtils {
    fun getCurrentDate(): String =
        try {
            val date = Calendar.getInstance().time
            val dateFormat =
                SimpleDateFormat("yyyy-MM-dd", Locale.US) // 해당 날짜 패턴으로 변환 후 반환
            dateFormat.format(date)
        } catch (e: Exception) {
            "unknown_date"
        }

    /**
     * Activity, Fragment 의 생명주기를 체크
     */
    fun isContextAlive(context: Context?, fragment: Fragment?): Boolean {
        // Only an Activity context is checked for finishing or destroyed. Other contexts go
        // straight to the null and fragment checks.
        if (context is Activity) {
            val versionCheck =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed
            if (context.isFinishing || versionCheck) {
                return false
            }
        }

        return if (context == null) {
            false
        } else if (fragment == null) {
            true
        } else {
            fragment.isAdded && !fragment.isRemoving && !fragment.isDetached &&
                !fragment.isStateSaved
        }
    }

    fun findActivity( context: Context ): Activity {
        var tempContext = context
        // Unwraps baseContext one layer at a time. If the chain ends in a context that is not an
        // Activity, the cast on return throws ClassCastException.
        while ((tempContext is ContextWrapper) && (tempContext !is Activity)) {
            tempContext = tempContext.baseContext
        }
        return tempContext as Activity
    }
}
