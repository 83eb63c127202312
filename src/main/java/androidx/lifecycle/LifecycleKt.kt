package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Returns the scope cached on the lifecycle, creating and registering it on first use.
val Lifecycle.coroutineScope: LifecycleCoroutineScope
    get() {
        // The loop ends once a scope is cached, either found or installed here.
        while (true) {
            val existing = mInternalScopeRef.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }
            val newScope = LifecycleCoroutineScopeImpl(
                this,
                SupervisorJob() + Dispatchers.Main.immediate
            )
            // Only the thread whose swap succeeds registers its scope; the others loop and return
            // the winner's scope.
            if (mInternalScopeRef.compareAndSet(null, newScope)) {
                newScope.register()
                return newScope
            }
        }
    }
