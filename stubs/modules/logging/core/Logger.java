// Stand-in for modules.logging.core.Logger (the logging library, which no registry serves): writes to the local log
// (android.util.Log) and renders stack traces through the installed StackFormatter.
package modules.logging.core;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Logger";

    private static volatile StackFormatter stackFormatter = new StackFormatter() {
        @Override
        public String formatShort(StackTraceElement element) {
            return element.getClassName() + "." + element.getMethodName();
        }

        @Override
        public String formatFull(StackTraceElement element) {
            return element.toString();
        }
    };

    private Logger() {
    }

    public static void setStackFormatter(StackFormatter formatter) {
        if (formatter != null) {
            stackFormatter = formatter;
        }
    }

    /**
     * The throwable and its causes, one frame a line, each frame in the formatter's full form.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;
        boolean first = true;
        while (current != null) {
            builder.append(first ? "" : "Caused by: ").append(current).append('\n');
            for (StackTraceElement element : current.getStackTrace()) {
                builder.append("\tat ").append(stackFormatter.formatFull(element)).append('\n');
            }
            first = false;
            current = current.getCause() == current ? null : current.getCause();
        }
        return builder.toString();
    }

    /**
     * Logs the message, prefixed with the caller's frame in the formatter's short form when that is not empty.
     */
    public static void log(String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String prefix = stack.length > 1 ? stackFormatter.formatShort(stack[1]) : "";
        Log.i(TAG, prefix == null || prefix.isEmpty() ? String.valueOf(message) : prefix + ": " + message);
    }
}
