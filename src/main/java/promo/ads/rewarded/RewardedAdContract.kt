/*
 * Activity result contract that opens the rewarded ad activity and turns its result into whether a
 * reward was granted.
 */
package promo.ads.rewarded

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import org.draranor.cross_promo.activity.RewardedAdActivity

class RewardedAdContract : ActivityResultContract<Intent, Boolean>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        return Intent(context, RewardedAdActivity::class.java)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // Returns false unless the result is OK and the returned bundle holds a true rewarded
        // flag.
        return if (resultCode == Activity.RESULT_OK && intent != null) {
            val extra = intent.getBundleExtra("KEY_EXTRA_DATA")
            extra?.getBoolean("KEY_IS_REWARDED", false) ?: false
        } else {
            false
        }
    }
}
