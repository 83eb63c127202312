/*
 * Two no-argument hooks that signal a task's start and its completion.
 */
package app.dialogutils;

public interface TaskCallback {

    public void onStart();

    public void onComplete();
}
