package app.download;

/**
 * Tasks call these on the UI thread. Listeners read the state through getProgress and the
 * task's result getter.
 */
public interface TaskListener {
    public void onProgress();

    public void onFinished();

    public void onCancelled();
}
