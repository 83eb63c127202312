// Stand-in for linc.com.amplituda.f.a, the (shrunk) exception type of the Amplituda waveform library, which is
// not served by Maven Central and decodes with native code; here it carries the reason a decode failed.
package linc.com.amplituda.f;

public class a extends Exception {

    public a(String message) {
        super(message);
    }

    public a(String message, Throwable cause) {
        super(message, cause);
    }
}
