package de.renvino.webweaver.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import de.renvino.webweaver.MenuButton;
import de.renvino.webweaver.R;

import java.util.ArrayList;

/**
 * Grid of menu buttons sized from the parent's measured size: 3 by 2 in landscape, 2 by 3
 * otherwise, and 4 by 2 or 2 by 4 with more than six buttons.
 */
public class MenuImageAdapter extends BaseAdapter {
    private Context mContext;

    private ArrayList<de.renvino.webweaver.adapter.MenuButtonContent> buttonList;

    /**
     * The onClickListener for the buttons contained in this list.
     */
    private View.OnClickListener buttonOnClickListener;

    public MenuImageAdapter(Context c) {
        mContext = c;
        buttonList = new ArrayList<>();
    }

    public void setButtonList(ArrayList<de.renvino.webweaver.adapter.MenuButtonContent> buttonList) {
        this.buttonList = buttonList;
    }

    public void setButtonOnClickListener(View.OnClickListener onClickListener) {
        this.buttonOnClickListener = onClickListener;
    }

    public int getCount() {
        return buttonList.size();
    }

    /**
     * Items and ids carry no data, so click handling relies on each button's tag instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Result variable
        View result = convertView;

        // Get parent size and orientation
        int width = parent.getMeasuredWidth();
        // Before the parent is measured, both values are 0, which gives zero-sized buttons and
        // icons.
        int height = parent.getMeasuredHeight();
        int size = Math.min(width, height);
        // For example, 1000 by 900 gives min 900 and 1000 / 1.5 = 666, so size becomes 666.
        int sizeBig = (int) (Math.max(width, height) / 1.5);

        // Get smallest value
        size = Math.min(size, sizeBig);

        // Get divisor for size
        int countX = width > height ? 3 : 2;
        // A square parent counts as portrait, because width > height is false.
        int countY = width > height ? 2 : 3;

        // For more buttons
        if (getCount() > 6) {
            // Update divisor for size
            countX = width > height ? 4 : 2;
            // With more than eight buttons, the rows no longer fit within the parent's height.
            countY = width > height ? 2 : 4;
        }

        // Create menu button
        MenuButton button = new MenuButton(mContext);

        // Set layout parameters according to the number of columns and rows
        button.setLayoutParams(new AbsListView.LayoutParams(
                width / countX,
                height / countY
        ));

        // Set padding
        int padding = (int) (size / 25f);
        // Padding is scaled from size, e.g. 800 gives 32 px on top and 16 px at the bottom. A new
        // button is built on every call, and convertView is not reused.
        button.setPadding(0, padding, 0, (int) (size / 50f));

        // Set badge text and tag
        button.setBadgeText(buttonList.get(position).getBadgeText());
        button.setTag(buttonList.get(position).getTag());

        // Set text
        button.getTextView().setText(buttonList.get(position).getText());

        // Get icon
        Drawable icon = mContext.getResources()
                .getDrawable(buttonList.get(position).getIcon());
        // Scale icon height to a fifth of the size, keeping its aspect ratio
        int mms = (int) (size / 5f);
        // The icon height is size / 5, with width keeping the aspect ratio. For example, size 800
        // and a 48 by 64 icon give 120 by 160. The intrinsic height must not be 0.
        icon.setBounds(0, 0, icon.getIntrinsicWidth() * mms
                / icon.getIntrinsicHeight(), mms);

        // Set icon color
        icon.setColorFilter(new PorterDuffColorFilter(
                mContext.getResources().getColor(R.color.colorMenuItem),
                PorterDuff.Mode.SRC_IN)
        );

        // Set icon
        button.getTextView().setCompoundDrawables(null, icon, null, null);
        button.getTextView().setCompoundDrawablePadding((int) (size / 100f));

        // Set text size
        int textSize = (int) (size / 30f);
        // The text size is clamped to 12 to 17 sp, e.g. size 300 gives 10 and is raised to 12.
        if (textSize > 17) {
            textSize = 17;
        }
        if (textSize < 12) {
            textSize = 12;
        }

        button.getTextView().setTextSize(textSize);

        // Set new click listener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call the method of the stored click listener
                if (buttonOnClickListener != null) {
                    // Clicks are ignored until a listener has been set.
                    buttonOnClickListener.onClick(v);
                }
            }
        });

        result = button;

        return result;
    }
}
