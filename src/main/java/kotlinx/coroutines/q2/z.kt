/*
 * Scoped coroutine that hands its final state, turned back into a Result, to the waiting caller
 * continuation and reports that continuation as its caller stack frame.
 */
package kotlinx.coroutines.q2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.recoverResult

/** Coroutine that hands its final state on to [continuation]. */
internal open class z<in T>(
        context: CoroutineContext,
        @JvmField val continuation: Continuation<T>
) : AbstractCoroutine<T>(context, true, true), CoroutineStackFrame {

    final override val isScopedCoroutine: Boolean get() = true

    override fun afterResume(state: Any?) {
        // Resumes the caller directly in the current thread, without its interceptor.
        continuation.resumeWith(recoverResult(state, continuation))
    }

    final override val callerFrame: CoroutineStackFrame? get() =
        continuation as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null


    override fun afterCompletion(state: Any?) {
        // Unlike afterResume, dispatches the caller through its interceptor, in a way that can be
        // cancelled while waiting.
        continuation.intercepted().resumeCancellableWith(recoverResult(state, continuation))
    }
}
