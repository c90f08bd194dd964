/*
 * A checkbox whose font is managed by a TypefaceLoader built from the constructor's attributes.
 * Every text change passes through the loader before it reaches the checkbox.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;

import de.renvino.webweaver.view.fontinator.utilities.TypefaceLoader;

public class StyledCheckbox extends AppCompatCheckBox {
	
	private TypefaceLoader typefaceLoader;
	
	public StyledCheckbox(Context context) {
		super(context);
		this.typefaceLoader = TypefaceLoader.get(this, context, null);
	}
	
	public StyledCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.typefaceLoader = TypefaceLoader.get(this, context, attrs);
	}
	
	public StyledCheckbox(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.typefaceLoader = TypefaceLoader.get(this, context, attrs);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// inject returns the text and buffer type to hand to super. A setText made by the
		// superclass constructor runs before typefaceLoader is assigned, so inject then receives
		// null.
		Pair<CharSequence, BufferType> newTextAndBufferType = TypefaceLoader.inject(typefaceLoader, text, type);
		super.setText(newTextAndBufferType.first, newTextAndBufferType.second);
	}
	
	public void setFont(String assetFontPath) {
		typefaceLoader.setFont(assetFontPath);
	}
	
	public void setFont(@StringRes int fontResource) {
		// The string resource holds the asset font path.
		typefaceLoader.setFont(getResources().getString(fontResource));
	}
}
