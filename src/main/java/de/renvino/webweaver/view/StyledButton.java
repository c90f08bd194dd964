/*
 * A button that uses FontButton's font handling. The three- and four-argument constructors do not
 * pass on their style and resource arguments, so every instance is set up from attrs alone.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.util.AttributeSet;

import de.renvino.webweaver.view.fontinator.FontButton;

public class StyledButton extends FontButton {
	
	public StyledButton(Context context) {
		this(context, null);
	}
	
	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StyledButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	public StyledButton(Context context, AttributeSet attrs, int defStyle, int defRes) {
		this(context, attrs);
	}
}
