@file:JvmName("a")

package kotlinx.coroutines.r2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Use this function to start coroutine in a cancellable way, so that it can be cancelled
 * while waiting to be dispatched.
 */
internal fun <R, T> (suspend (R) -> T).d(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((Throwable) -> Unit)? = null
) {
    // If creating or dispatching the coroutine throws, the completion still receives the failure.
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        a(completion, e)
    }
}


// Passes a failure of the start to the completion and rethrows it
private fun a(completion: Continuation<*>, e: Throwable): Nothing {
    // The completion is failed before the rethrow, so both it and the caller see the error.
    completion.resumeWith(Result.failure(e))
    throw e
}

/**
 * Use this function to start coroutine in a cancellable way, so that it can be cancelled
 * while waiting to be dispatched.
 */
internal fun <T> (suspend  () -> T).c(completion: Continuation<T>) {
    try {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        a(completion, e)
    }
}

/**
 * Similar to [c], but for an already created coroutine.
 */
internal fun  Continuation<Unit>.b(
    fatalCompletion: Continuation<*>
) {
    try {
        // Failures go to fatalCompletion, not to this continuation.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        a(fatalCompletion, e)
    }
}
