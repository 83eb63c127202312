/*
 * Declares the callbacks for a task's errors, cancellation and integer progress.
 */
package app.audio.callbacks

interface ResultListener {
    fun onError(error: Throwable)

    fun onCancelled()

    fun onProgress3(progress: Int)

    fun onErrors(errors: List<Throwable>)
}
