/*
 * Callback receiving the int position of a clicked breadcrumb button.
 */
package de.renvino.webweaver.interfaces;

public interface BreadCrumpButtonInterface {
	void breadCrumpButtonClicked(int position);
}
