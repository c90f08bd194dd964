/*
 * Click callbacks for sections and units, each receiving an int position or index.
 */
package de.renvino.webweaver.interfaces;

public interface CourseletListClickInterface {
    void onSectionItemClick(int sectionPos);
    void onUnitItemClick(int unitPos);
    void onSectionDownloadClick(int sectionIndex);
    void onSectionInfoClick(int sectionIndex);
    void onUnitInfoClick(int unitIndex);
}
