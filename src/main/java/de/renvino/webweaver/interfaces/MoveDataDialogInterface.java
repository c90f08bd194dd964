package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

/**
 * Receives the entry being moved, the chosen target and the login of the target's group.
 */
public interface MoveDataDialogInterface {
	void moveDataDialogInterfaceMoveData(StorageEntry source, StorageEntry target,
			String groupLogin);
}
