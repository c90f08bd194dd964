/*
 * Builds one breadcrumb as two separate TextViews, a clickable crumb and a separator, which
 * BreadCrumpButtonList adds to its layout instead of this button itself. The crumb stores its
 * position as an Integer tag, and a click parses the tag back and passes it to
 * breadCrumpButtonInterface, which must be set before the first click.
 */
package de.renvino.webweaver.datastorage;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import de.renvino.webweaver.R;
import de.renvino.webweaver.interfaces.BreadCrumpButtonInterface;
import de.renvino.webweaver.utility.Utility;

public class BreadCrumpButton extends androidx.appcompat.widget.AppCompatButton {
	public BreadCrumpButtonInterface breadCrumpButtonInterface = null;
	private Context context;
	private TextView navButton, seperator;

	public BreadCrumpButton(Context context) {
		super(context);
		this.context = context;
		// Only this constructor creates the two TextViews that newBreadCrump and addSeperator
		// need.
		navButton = new TextView(context);
		seperator = new TextView(context);
	}
	
	public BreadCrumpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * on button click
	 * get tag and notify parent
	 */
	OnClickListener navButtonClick = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The tag is an Integer, so 3 turns into "3" and parses back to 3.
			int num = Integer.parseInt(v.getTag().toString());
			breadCrumpButtonInterface.breadCrumpButtonClicked(num);
		}
	};
	
	/**
	 * prepare a button
	 * @param text
	 * @param tag
	 */
	public void newBreadCrump(String text, int tag) {
		int dp = 5;
		int padding = (int) Utility.pxFromDp(getContext(), dp);

		if (text != null) {
			// Crumbs with text get double vertical padding: if 5 dp converts to 10 px, that is 10
			// px at the sides and 20 px at top and bottom.
			navButton.setPadding(padding, padding * 2, padding, padding * 2);
		} else {
			navButton.setPadding(padding, padding, padding, padding);
		}

		navButton.setText(text);
		navButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		navButton.setTextColor(context.getResources().getColor(R.color.black));
		navButton.setBackgroundResource(R.drawable.item_layout);
        // On API 21 and above, clearing the state list animator removes any state-driven animation
        // such as press elevation.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            navButton.setStateListAnimator(null);
        }

		navButton.setFocusable(true);
		navButton.setFocusableInTouchMode(true);
		// The newest crumb takes focus; BreadCrumpButtonList calls removeFocus on it before
		// appending the next one.
		navButton.requestFocus();
		navButton.setTag(tag);
		navButton.setOnClickListener(navButtonClick);
		navButton.setCompoundDrawablePadding(0);
	}
	
	public void removeFocus() {
		navButton.setFocusable(false);
		navButton.setFocusableInTouchMode(false);
	}
	
	public void newCompoundDrawables(int left, int top, int right, int bottom) {
		navButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public TextView getNavButton() {
		return navButton;
	}
	
	public void addSeperator(int tag) {
		seperator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.filestorage_separator, 0, 0, 0);
		seperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		seperator.setBackgroundResource(R.drawable.item_layout);
		Utility.setLeftBreadcrumbButton(seperator);		
	}
	
	public TextView getSeperator() {
		return seperator;
	}
}
