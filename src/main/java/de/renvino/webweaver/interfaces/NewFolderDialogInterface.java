package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

/**
 * Receives the StorageEntry under which the new folder is created.
 */
public interface NewFolderDialogInterface {
	void newFolderCreate(StorageEntry parentData);
}
