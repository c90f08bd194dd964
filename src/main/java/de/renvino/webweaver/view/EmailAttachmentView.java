/*
 * Shows one email attachment as a row inflated from list_item_email_attachment, with the storage
 * entry's name as its title.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.StorageEntry;

public class EmailAttachmentView extends RelativeLayout {
	
	private TextView textTitle;
	
	public EmailAttachmentView(Context context) {
		this(context, null);
	}
	
	public EmailAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(getContext(), R.layout.list_item_email_attachment, this);
		textTitle = findViewById(R.id.textTitle);
	}
	
	/**
	 * file must not be null; only its name is shown.
	 */
	public void setFile(StorageEntry file) {
		if (textTitle != null) {
			textTitle.setText(file.getName());
		}
	}
}
