/*
 * A text view with asset fonts, a bold switch that swaps font files, and a speak action. Fonts are
 * loaded through a TypefaceLoader. The last font path set is kept in font, so setBold can derive a
 * bold file from it and restore the regular one later. Speech is on unless the style or the XML
 * attributes turn enableSpeech off.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.view.fontinator.utilities.TypefaceLoader;
import de.renvino.webweaver.view.fontinator.utilities.Typefaceable;

import java.util.MissingResourceException;

public class StyledTextView extends AppCompatTextView implements Typefaceable {
	
	private TypefaceLoader typefaceLoader;
	private String font;
	
	public StyledTextView(Context context) {
		this(context, null);
	}
	
	public StyledTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The one- and two-argument constructors reach this one with style 0, so for them only attrs
	 * are read. When both are read, the attrs font wins because it is applied last. Speech stays
	 * on only if neither source sets enableSpeech to false.
	 */
	public StyledTextView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		
		this.typefaceLoader = TypefaceLoader.get(this, context, attrs);
		boolean speech = true;
		
		if (style > 0) {
			TypedArray a = context.getTheme().obtainStyledAttributes(
					style, R.styleable.StyledTextView);
			
			font = a.getString(R.styleable.StyledTextView_fontPath);
			if (font != null) {
				setFont(font);
			}
			speech = a.getBoolean(R.styleable.StyledTextView_enableSpeech, true);
			a.recycle();
		}
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(
					attrs, R.styleable.StyledTextView, 0, 0);
			
			font = a.getString(R.styleable.StyledTextView_fontPath);
			if (font != null) {
				setFont(font);
			}
			speech = a.getBoolean(R.styleable.StyledTextView_enableSpeech, true) && speech;
			a.recycle();
		}
		
		if (speech) {
			activateSpeech();
		}
	}
	
	public void activateSpeech() {
	}
	
	/**
	 * Speaks the current text through the application's speak method.
	 */
	public void playSound() {
		if (getText() != null) {
			WebWeaverApplication.speak(getText().toString());
		}
	}
	
	/**
	 * This constructor reads no font or speech attributes and ignores style and res.
	 */
	public StyledTextView(Context context, AttributeSet attrs, int style, int res) {
		super(context, attrs);
		this.typefaceLoader = TypefaceLoader.get(this, context, attrs);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		Pair<CharSequence, BufferType> newTextAndBufferType = TypefaceLoader.inject(typefaceLoader, text, type);
		super.setText(newTextAndBufferType.first, newTextAndBufferType.second);
	}
	
	@Override
	public void setFont(String assetFontPath) {
		if (assetFontPath != null) {
			typefaceLoader.setFont(assetFontPath);
			this.font = assetFontPath;
		}
	}
	
	@Override
	public void setFont(@StringRes int fontResource) {
		try {
			font = getResources().getString(fontResource);
			typefaceLoader.setFont(font);
		} catch (MissingResourceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For font "Brand-Regular.otf", bold loads "Brand-Bold.otf", built from the part before the
	 * first dash. The loader is called directly, so font keeps the regular path for unbolding to
	 * reload. Without a font, the platform's bold style is used.
	 */
	public void setBold(boolean value) {
		
		if (value) {
			if (font != null) {
				String[] splitFont = font.split("-");
				typefaceLoader.setFont(splitFont[0] + "-Bold.otf");
			} else {
				setTypeface(null, Typeface.BOLD);
			}
		} else {
			if (font != null) {
				typefaceLoader.setFont(font);
			} else {
				setTypeface(null, Typeface.NORMAL);
			}
		}
	}
}
