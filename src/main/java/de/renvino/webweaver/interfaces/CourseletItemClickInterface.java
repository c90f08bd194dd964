/*
 * Callback receiving the int position of a clicked item.
 */
package de.renvino.webweaver.interfaces;

public interface CourseletItemClickInterface {
    void onItemClick(int itemPos);
}
