/*
 * Stand-in for the TypefaceLoader of the font view library the Styled* views use, written for this
 * project from its callers, because no reachable registry serves that library.
 */
package de.renvino.webweaver.view.fontinator.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import de.renvino.webweaver.R;

/**
 * Loads the font a text view names in its Typefaceable attributes (fontPath, a file under
 * assets/fonts). android:letterSpacing, the styleable's other attribute, is applied by TextView
 * itself.
 */
public class TypefaceLoader {
	
	private static final String TAG = "TypefaceLoader";
	
	// loaded fonts by asset name, shared by all views
	private static final Map<String, Typeface> typefaces = new HashMap<>();
	
	private final TextView view;
	private final Context context;
	
	private TypefaceLoader(TextView view, Context context) {
		this.view = view;
		this.context = context;
	}
	
	/**
	 * Builds the loader of a view and sets the font its layout attributes name (attrs may be null).
	 */
	public static TypefaceLoader get(TextView view, Context context, AttributeSet attrs) {
		TypefaceLoader loader = new TypefaceLoader(view, context);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Typefaceable, 0, 0);
			try {
				String font = a.getString(R.styleable.Typefaceable_fontPath);
				if (font != null) {
					loader.setFont(font);
				}
			} finally {
				a.recycle();
			}
		}
		return loader;
	}
	
	/**
	 * Text and buffer type to hand to TextView.setText. The styleable declares no text attributes,
	 * so they pass unchanged, also while the loader is still null.
	 */
	public static Pair<CharSequence, TextView.BufferType> inject(TypefaceLoader loader, CharSequence text, TextView.BufferType type) {
		return new Pair<>(text, type);
	}
	
	/**
	 * Sets the font file assets/fonts/&lt;assetFontName&gt; on the view. A font that cannot be
	 * loaded leaves the current typeface.
	 */
	public void setFont(String assetFontName) {
		Typeface typeface = typefaces.get(assetFontName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + assetFontName);
			} catch (RuntimeException e) {
				Log.w(TAG, "font not loaded: " + assetFontName, e);
				return;
			}
			typefaces.put(assetFontName, typeface);
		}
		view.setTypeface(typeface);
	}
}
