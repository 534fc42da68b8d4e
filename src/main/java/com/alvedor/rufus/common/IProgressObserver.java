/*
 * Callbacks a download task fires for progress, completion and cancellation.
 */
package com.alvedor.rufus.common;

public interface IProgressObserver {
    public void updateProgress();

    public void updateResult();

    public void updateCancelled();
}
