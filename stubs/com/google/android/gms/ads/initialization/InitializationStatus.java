// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK): the state of
// each mediation adapter, by adapter class name.
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

import java.util.Map;

public interface InitializationStatus {
    @NonNull
    Map<String, AdapterStatus> getAdapterStatusMap();
}
