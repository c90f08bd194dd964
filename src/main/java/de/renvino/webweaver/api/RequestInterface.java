/*
 * Callback through which a finished request task returns its result intent.
 */
package de.renvino.webweaver.api;

import android.content.Intent;

public interface RequestInterface {
    void requestFinished(Intent intent);
}
