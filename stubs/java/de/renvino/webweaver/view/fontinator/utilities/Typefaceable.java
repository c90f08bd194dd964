/*
 * Stand-in for the Typefaceable interface of the font view library the Styled* views use,
 * written for this project from its callers, because no reachable registry serves that library.
 */
package de.renvino.webweaver.view.fontinator.utilities;

import androidx.annotation.StringRes;

/**
 * A view whose typeface can be set from a font file under assets/fonts.
 */
public interface Typefaceable {
	
	void setFont(String assetFontPath);
	
	/**
	 * The resource is a string holding the asset font path, not a font resource.
	 */
	void setFont(@StringRes int fontResource);
}
