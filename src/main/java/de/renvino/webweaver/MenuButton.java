/*
 * Compound view that inflates menu_button into itself and keeps its label and badge views. The
 * badge image and badge text are shown together when setBadgeText gets non-empty text and hidden
 * together otherwise.
 */
package de.renvino.webweaver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.renvino.webweaver.view.StyledTextView;

public class MenuButton extends RelativeLayout {

    private ImageView imageBadge;
    private StyledTextView textBadge;
    private StyledTextView textView;
    private String badgeText;

    /**
     * Only stores the text. The badge views keep the visibility from the layout until setBadgeText
     * is called.
     */
    public MenuButton(Context context, String badgeText) {
        super(context);
        this.badgeText = badgeText;
        initButton();
    }

    public MenuButton(Context context) {
        super(context);
        initButton();
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton();
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton();
    }

    private void initButton() {
        // attachToRoot true makes the layout's views children of this RelativeLayout, so the
        // lookups below find them. Every constructor runs this, so the view fields are set before
        // any setter.
        LayoutInflater.from(getContext()).inflate(R.layout.menu_button, this, true);
        textView = (StyledTextView) findViewById(R.id.textView);
        textBadge = (StyledTextView) findViewById(R.id.textBadge);
        imageBadge = (ImageView) findViewById(R.id.badgeImage);
    }

    public void setBadgeText(String badgeText) {

        this.badgeText = badgeText;
        // Null and empty text both hide the image and the text badge; setBadgeText("3") shows both
        // with 3.
        if (this.badgeText == null || this.badgeText.isEmpty()) {
            imageBadge.setVisibility(GONE);
            textBadge.setVisibility(GONE);
        } else {
            imageBadge.setVisibility(VISIBLE);
            textBadge.setVisibility(VISIBLE);
            textBadge.setText(badgeText);
        }
    }

    public TextView getTextView() {
        return textView;
    }

}
