// Stand-in for linc.com.amplituda.AmplitudaProgressListener (Amplituda waveform library, not served by Maven
// Central): told the progress of a decode in percent, on the thread that processes the audio.
package linc.com.amplituda;

public interface AmplitudaProgressListener {
    void onProgress(ProgressOperation operation, int progress);
}
