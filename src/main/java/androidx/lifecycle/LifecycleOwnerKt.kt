/*
 * Exposes an owner's lifecycle scope by delegating to its lifecycle's single cached scope.
 */
package androidx.lifecycle

val LifecycleOwner.lifecycleScope: LifecycleCoroutineScope
    get() = lifecycle.coroutineScope
