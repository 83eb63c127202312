// Stand-in for linc.com.amplituda.b, the (shrunk) processing output of the Amplituda waveform library (not served
// by Maven Central): holds the result of one processAudio call and the exceptions it raised.
package linc.com.amplituda;

import java.util.List;

import linc.com.amplituda.f.a;

public class b<T> {

    private final AmplitudaResult<T> result;
    private final List<a> exceptions;

    b(AmplitudaResult<T> result, List<a> exceptions) {
        this.result = result;
        this.exceptions = exceptions;
    }

    /** Passes every exception of the run to the listener, then returns the result. */
    public AmplitudaResult<T> a(AmplitudaErrorListener listener) {
        if (listener != null) {
            for (a exception : exceptions) {
                listener.onError(exception);
            }
        }
        return result;
    }
}
