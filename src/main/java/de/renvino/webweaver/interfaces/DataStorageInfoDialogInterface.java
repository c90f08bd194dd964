/*
 * Single callback, named for copy-paste, that returns a boolean answer.
 */
package de.renvino.webweaver.interfaces;

public interface DataStorageInfoDialogInterface {
	boolean dataStorageInfoDialogCopyPaste();
}
