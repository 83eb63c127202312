// Stand-in for linc.com.amplituda.AmplitudaResult (Amplituda waveform library, not served by Maven Central):
// the amplitudes and the duration computed by Amplituda for one audio source.
package linc.com.amplituda;

import java.util.ArrayList;
import java.util.List;

public class AmplitudaResult<T> {

    public enum DurationUnit {
        MILLIS
    }

    private final int[] amplitudes;
    private final long durationMillis;

    AmplitudaResult(int[] amplitudes, long durationMillis) {
        this.amplitudes = amplitudes;
        this.durationMillis = durationMillis;
    }

    public List<Integer> amplitudesAsList() {
        List<Integer> list = new ArrayList<>(amplitudes.length);
        for (int amplitude : amplitudes) {
            list.add(amplitude);
        }
        return list;
    }

    /** The audio's duration in the given unit. */
    public long b(DurationUnit unit) {
        return durationMillis;
    }
}
