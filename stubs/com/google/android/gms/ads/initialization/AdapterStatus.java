// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (Google Mobile Ads SDK): one mediation
// adapter's initialization state.
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

public interface AdapterStatus {
    @NonNull
    State getInitializationState();

    enum State {
        NOT_READY,
        READY
    }
}
