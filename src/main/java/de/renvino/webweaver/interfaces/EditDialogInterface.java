/*
 * Callback that hands over a StorageEntry standing for the edited file or folder.
 */
package de.renvino.webweaver.interfaces;

import de.renvino.webweaver.api.model.StorageEntry;

public interface EditDialogInterface {
	void editDialogInterfaceSetFileOrFolder(StorageEntry newDataEntry);
}
