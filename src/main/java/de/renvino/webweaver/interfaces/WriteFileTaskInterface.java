/*
 * Callback receiving the context and the file once writing has finished.
 */
package de.renvino.webweaver.interfaces;

import android.content.Context;

import java.io.File;

public interface WriteFileTaskInterface {
	void finishedWriting(Context context, File f);
}
