/*
 * Turns an audio resource id or a path or URL string into an IntArray of amplitudes using the
 * Amplituda library, and reports the result through callbacks. Each extract method builds a new
 * Amplituda and stores it in a shared field. It then starts processAudio and passes the returned
 * request to dispatchResult. That helper calls exactly one of onFailure or onSuccess before the
 * extract method returns.
 */
package app.audio.waveform

import android.content.Context
import android.util.Log
import linc.com.amplituda.Amplituda
import linc.com.amplituda.AmplitudaProgressListener
import linc.com.amplituda.AmplitudaResult
import linc.com.amplituda.b
import linc.com.amplituda.f.a

object WaveformExtractor {
    /**
     * Overwritten by each extract call, so cancelProcessing reaches only the latest instance. It
     * stays null until the first call.
     */
    private var amplituda: Amplituda? = null

    @JvmStatic
    fun cancelProcessing() {
        amplituda?.cancelProcessing()
    }

    @JvmStatic
    fun extractFromResource(
        context: Context,
        resourceId: Int,
        barCount: Int,
        progressListener: AmplitudaProgressListener,
        onSuccess: (IntArray, Long) -> Unit,
        onFailure: (List<Throwable>) -> Unit,
    ) {
        val processor: b<Int> = Amplituda(context).also {
            amplituda = it
        }
            .setLogConfig(Log.DEBUG, false)
            .processAudio(resourceId, barCount, progressListener)
        dispatchResult(processor, onSuccess, onFailure)
    }

    @JvmStatic
    fun extractFromPath(
        context: Context,
        pathOrUrl: String,
        barCount: Int,
        progressListener: AmplitudaProgressListener,
        onSuccess: (IntArray, Long) -> Unit,
        onFailure: (List<Throwable>) -> Unit,
    ) {
        val processor: b<String> = Amplituda(context).also {
            amplituda = it
        }
            .setLogConfig(
                Log.DEBUG,
                false
            )
            .processAudio(context, pathOrUrl, barCount, progressListener)
        dispatchResult(processor, onSuccess, onFailure)
    }

    private fun dispatchResult(
        request: b<*>,
        onSuccess: (IntArray, Long) -> Unit,
        onFailure: (List<Throwable>) -> Unit,
    ) {
        // The lambda collects exceptions instead of throwing them, so several can reach onFailure
        // together; an empty list means success.
        val exceptions: MutableList<Throwable> = ArrayList()
        val result: AmplitudaResult<*> = request
            .a { exception -> addException(exceptions, exception) }
        if (exceptions.isNotEmpty()) {
            onFailure(exceptions)
        } else {
            onSuccess(result.amplitudesAsList().toIntArray(), result.b(AmplitudaResult.DurationUnit.MILLIS))
        }
    }

    private fun addException(
        exceptions: MutableList<Throwable>,
        exception: a,
    ) {
        exceptions.add(exception)
    }
}
