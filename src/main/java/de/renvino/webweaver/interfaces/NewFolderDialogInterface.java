package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

/**
 * Receives a StorageEntry holding the name and description of the new folder.
 */
public interface NewFolderDialogInterface {
	void newFolderCreate(StorageEntry nameAndDescription);
}
