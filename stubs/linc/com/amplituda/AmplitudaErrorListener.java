// Stand-in for the Amplituda waveform library's error listener (library not served by Maven Central, native
// decoding): receives each exception of a processing run, see b.a(AmplitudaErrorListener).
package linc.com.amplituda;

import linc.com.amplituda.f.a;

public interface AmplitudaErrorListener {
    void onError(a exception);
}
