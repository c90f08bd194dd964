/*
 * Callbacks an options dialog uses to act on a StorageEntry: copy, move, paste, delete, download,
 * open (with an open-with flag), open folder and edit; dataStorageOptionsCopyPaste alone takes
 * nothing and returns a boolean.
 */
package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

public interface DataStorageOptionsDialogInterface {
	void dataStorageOptionsCopy(StorageEntry data);

	void dataStorageOptionsMove(StorageEntry data);

	boolean dataStorageOptionsCopyPaste();

	void dataStorageOptionsPaste(StorageEntry data);

	void dataStorageOptionsDeleteFile(StorageEntry data);

	void dataStorageOptionsDownloadFile(StorageEntry data);

	void dataStorageOptionsOpenFile(StorageEntry data, boolean openWith);

	void dataStorageOptionsOpenFolder(StorageEntry data);

	void dataStorageOptionsEdit(StorageEntry data);
}
