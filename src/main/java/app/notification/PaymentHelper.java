package app.notification;

/**
 * Types of the step that runs before a job is started (BaseProcessingActivity.requestPayment).
 */
public class PaymentHelper {

    /**
     * onProceed starts the job with the output path; onPending hands the path back while the job
     * waits.
     */
    public interface PaymentCallback {
        void onProceed(String path, boolean isOriginalName);

        void onPending(String path, boolean hasFfmpegTemplate);
    }
}
