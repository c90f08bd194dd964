/*
 * Builds a table-row menu entry from the menu_item layout, with a title, an icon and an optional
 * badge made of an image and a text. The title and icon come from XML attributes when the row is
 * inflated. The badge and title can then be changed in code, and the icon and title views are
 * handed out for callers to style.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableRow;

import de.renvino.webweaver.R;

public class CustomMenuItem extends TableRow {

	private StyledTextView textTitle, textBadge;
	private ImageView imageIcon, imageBadge;

	public CustomMenuItem(Context context) {
		super(context);
		customInit(null, 0);
	}

	public CustomMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		customInit(attrs, 0);
	}

	/**
	 * Values from attrs are applied after those from defStyle, so XML attributes override the
	 * style. Both constructors pass 0 for defStyle, so the style branch is skipped for them.
	 */
	private void customInit(AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.menu_item, this);
		textTitle = findViewById(R.id.textLabel);
		textBadge = findViewById(R.id.textBadge);
		imageIcon = findViewById(R.id.imageIcon);
		imageBadge = findViewById(R.id.imageBadge);
		if (defStyle > 0) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(
					defStyle, R.styleable.CustomMenuItem);

			textTitle.setText(a.getString(R.styleable.CustomMenuItem_menuTitle));
			imageIcon.setImageResource(a.getResourceId(R.styleable.CustomMenuItem_menuIcon, 0));

			a.recycle();
		}
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CustomMenuItem, 0, 0);

			textTitle.setText(a.getString(R.styleable.CustomMenuItem_menuTitle));
			// A missing menuIcon gives resource 0, which leaves the icon empty.
			imageIcon.setImageResource(a.getResourceId(R.styleable.CustomMenuItem_menuIcon, 0));

			a.recycle();
		}
		// Title visibility is set only here; setTitle later changes the text alone.
		if (textTitle.getText() == null ||
				textTitle.getText().toString() == null ||
				textTitle.getText().toString().isEmpty()) {
			textTitle.setVisibility(GONE);
		}
	}

	public void setBadge(String value) {
		if (value != null && !value.isEmpty()) {
			imageBadge.setVisibility(VISIBLE);
			textBadge.setVisibility(VISIBLE);
			textBadge.setText(value);
		} else {
			imageBadge.setVisibility(GONE);
			textBadge.setVisibility(GONE);
		}
	}

	/**
	 * Zero hides the badge, and any other number, negatives included, is shown as text, e.g. 5
	 * becomes "5".
	 */
	public void setBadge(int value) {
		if (value != 0) {
			setBadge(String.valueOf(value));
		} else {
			setBadge(null);
		}
	}

	public ImageView getImageIcon() {
		return imageIcon;
	}

	public StyledTextView getTextView() {
		return textTitle;
	}

	public void setTitle(String title) {
		if (textTitle != null) {
			textTitle.setText(title);
		}
	}

	public void hideCircularBackground() {
		if (imageIcon != null) {
			imageIcon.setBackground(null);
		}
	}
}
