/*
 * Callbacks through which an update reports errors, debug and info text, completion, and a numeric
 * progress value with a label.
 */
package app.update2;

public interface ProgressListener {
    void onError(String str);

    void onDebug(String str);

    void onInfo(String str);

    void onComplete(String str);

    void onProgress(int i, String str);
}
