// Stand-in for org.draranor.cross_promo.activity.RewardedAdActivity (the cross-promotion ad library, which no
// registry serves): there is no ad to show (no fill), so it finishes at once with RESULT_CANCELED and no reward.
package org.draranor.cross_promo.activity;

import android.app.Activity;
import android.os.Bundle;

public class RewardedAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
