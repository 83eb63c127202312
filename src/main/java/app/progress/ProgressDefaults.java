package app.progress;

/**
 * Shared progress and batch-queue constants: the notification's progress scale, the broadcast
 * extra that carries the current batch index, the batch screen's auto-start extra, the pause
 * between two batch items, and the flag set when the batch queue was reset.
 */
public class ProgressDefaults {
    public static final int MAX_PROGRESS = 100;
    public static final String CURRENT_INDEX_KEY = "current_process_index";
    public static final String EXTRA_AUTO_START = "auto_start_batch";
    public static final long NEXT_PROCESS_DELAY_MS = 1000L;
    public static boolean resetPending = false;
}
