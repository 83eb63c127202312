// Stand-in for linc.com.amplituda.ProgressOperation (Amplituda waveform library, not served by Maven Central):
// the step a progress report belongs to.
package linc.com.amplituda;

public enum ProgressOperation {
    DECODING
}
