package de.renvino.webweaver.interfaces;

/**
 * Implementers learn only that a download finished; no result is passed.
 */
public interface DownloadFileInterface {
	/**
	 * Called when a download has finished.
	 */
	void downloadFileInterfaceDownloadCompleted();
}
