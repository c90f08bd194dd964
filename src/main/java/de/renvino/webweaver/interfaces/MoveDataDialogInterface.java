package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

/**
 * Receives the parent entry, the entry being moved and the target path.
 */
public interface MoveDataDialogInterface {
	void moveDataDialogInterfaceMoveData(StorageEntry parent, StorageEntry data,
			String path);
}
