/*
 * Installs a custom stack-trace element formatter on Logger once, in a static initializer, then
 * forwards throwable formatting and message logging to Logger. Because Java runs the static block
 * when the class is first used, the first call to either static method installs the formatter
 * before it delegates.
 */
package logging.trace;

import modules.logging.core.Logger;
import modules.logging.core.StackFormatter;

public class StackLogger {
    static {
        // The short form below is empty for every element, so only the full form carries location
        // text.
        Logger.setStackFormatter(new StackFormatter() {
            @Override
            public String formatShort(StackTraceElement element) {
                return "";
            }

            // Renders an element as "Class.method(File:line)", like the JDK's stack trace output
            @Override
            public String formatFull(StackTraceElement element) {
                StringBuilder builder = new StringBuilder();
                builder.append(element.getClassName());
                builder.append(".");
                builder.append(element.getMethodName());
                // Despite its name, this holds the closing suffix: a fixed marker for native or
                // file-less frames, or just ")".
                String methodName = "";
                if (element.isNativeMethod()) {
                    methodName = "(Native Method)";
                } else if (element.getFileName() == null || element.getFileName().length() <= 0) {
                    methodName = "(Unknown Source)";
                } else {
                    builder.append("(");
                    builder.append(element.getFileName());
                    // A negative line number leaves the colon out, so a frame with line -1 renders
                    // as "a.B.run(B.java)" instead of "a.B.run(B.java:42)".
                    if (element.getLineNumber() >= 0) {
                        builder.append(":");
                        builder.append(element.getLineNumber());
                    }
                    methodName = ")";
                }
                builder.append(methodName);
                return builder.toString();
            }
        });
    }

    public static String formatThrowable(Throwable tr) {
        return Logger.getStackTraceString(tr);
    }

    public static void log(String message) {
        Logger.log(message);
    }
}
