/*
 * Starts suspend blocks at once in the calling thread instead of dispatching them. The two
 * functions taking a completion install its thread context for the first run, restore it
 * afterwards, and pass a thrown error or an immediate result to the completion themselves. The
 * extension on z runs a block for a scoped coroutine and gives its outcome back as a return value
 * or an exception.
 */
@file:JvmName("b")

package kotlinx.coroutines.r2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.q2.z
import kotlinx.coroutines.unboxState

// Runs the block in the calling thread with the context of the completion installed
internal fun <T> (suspend  () -> T).a(
        completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The finally restores the old thread-local values even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw during the first run reaches the completion as a failure instead of escaping to
        // the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // A block that suspended resumes the completion later by itself, so only a direct result is
    // passed on here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

// Runs the block with the given receiver in the calling thread with the context of the completion installed
internal fun <R, T> (suspend (R) -> T).b(
        receiver: R,
        completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * Runs [block] in place for this coroutine. Returns [COROUTINE_SUSPENDED] if it suspended
 * or the coroutine waits for its children, otherwise its result; a failure is rethrown.
 */
internal fun <T, R> z<T>.c(
        receiver: R,
        block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the error lets it complete the job through makeCompletingOnce just like a
        // value.
        CompletedExceptionally(e, false)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // The caller is resumed later, through afterCompletion, once the children finish.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val u = state.cause
        val cont = continuation
        // With stack trace recovery on, the exception is rebuilt against the caller's frame.
        throw if (RECOVER_STACK_TRACES && cont is CoroutineStackFrame) {
            recoverStackTrace(u, cont)
        } else {
            u
        }
    }
    return state.unboxState()
}
