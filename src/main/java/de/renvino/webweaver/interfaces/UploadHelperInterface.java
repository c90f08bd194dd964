/*
 * Upload callbacks: success with the file, an album content Uri and a selection flag, failure with
 * the file, a received ApiFile, and abort.
 */
package de.renvino.webweaver.interfaces;

import android.net.Uri;

import de.renvino.webweaver.api.model.ApiFile;

import java.io.File;

public interface UploadHelperInterface {
	void uploadHelperFileUploaded(File fileToUpload, Uri albumContentUri,
                                  boolean selectResult);

	void uploadHelperFileFailed(File fileToUpload);

	void uploadHelperExportIdReceived(ApiFile apiFile);

	/**
	 * Called when the upload was aborted.
	 */
	void uploadHelperAborted();
}
