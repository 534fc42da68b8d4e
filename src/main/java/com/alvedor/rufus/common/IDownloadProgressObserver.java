/*
 * Callback interface with two argument-free notifications, so implementers must fetch any progress
 * or result data themselves.
 */
package com.alvedor.rufus.common;

public interface IDownloadProgressObserver {

	public void updateProgress();
	public void updateResult();
	
}
