/*
 * A text input layout that, when built from XML, sets its typeface from a font asset named by the
 * fontPath attribute. The one-argument constructor skips this and keeps the default typeface.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.R;

public class StyledInputLayout extends TextInputLayout {
	
	public StyledInputLayout(Context context) {
		super(context);
	}
	
	public StyledInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public StyledInputLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public void init(AttributeSet attrs) {
		
		if (attrs != null) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(
					attrs, R.styleable.Typefaceable, 0, 0);
			try {
				String font = a.getString(R.styleable.Typefaceable_fontPath);
				if (font != null) {
					// The name is looked up in the fonts asset folder, e.g. "Sans.otf" becomes
					// "fonts/Sans.otf". The finally block recycles the array even if loading
					// throws.
					Typeface tf = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", font));
					if (tf != null) {
						setTypeface(tf);
					}
				}
			} finally {
				a.recycle();
			}
		}
	}
}
