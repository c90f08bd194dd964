/*
 * Callback receiving the path string of a newly created thumbnail.
 */
package de.renvino.webweaver.interfaces;

public interface CreateThumbInterface {
    void thumbnailCreated(String path);
}
