// Stand-in for modules.logging.core.StackFormatter (the logging library, which no registry serves): how Logger
// renders a stack frame, short (log-line prefix) and full (stack traces).
package modules.logging.core;

public interface StackFormatter {
    String formatShort(StackTraceElement element);

    String formatFull(StackTraceElement element);
}
