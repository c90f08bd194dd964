/*
 * Stand-in for the FontButton of the font view library that StyledButton extends, written for this
 * project from its callers, because no reachable registry serves that library.
 */
package de.renvino.webweaver.view.fontinator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import de.renvino.webweaver.view.fontinator.utilities.TypefaceLoader;
import de.renvino.webweaver.view.fontinator.utilities.Typefaceable;

/**
 * Button whose typeface and text handling come from a TypefaceLoader built from the layout
 * attributes.
 */
public class FontButton extends AppCompatButton implements Typefaceable {
	
	private TypefaceLoader typefaceLoader;
	
	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.typefaceLoader = TypefaceLoader.get(this, context, attrs);
	}
	
	/**
	 * The super constructor calls setText before typefaceLoader is assigned; inject accepts the
	 * null loader.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		Pair<CharSequence, BufferType> newTextAndBufferType = TypefaceLoader.inject(typefaceLoader, text, type);
		super.setText(newTextAndBufferType.first, newTextAndBufferType.second);
	}
	
	@Override
	public void setFont(String assetFontPath) {
		typefaceLoader.setFont(assetFontPath);
	}
	
	@Override
	public void setFont(@StringRes int fontResource) {
		typefaceLoader.setFont(getResources().getString(fontResource));
	}
}
