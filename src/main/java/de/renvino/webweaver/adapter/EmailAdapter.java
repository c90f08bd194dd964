/*
 * Lists emails as rows showing the subject and a short-style date, both bold while the email is
 * unread. Each row's ViewHolder sits under tag_viewholder, and the row position sits under
 * tag_position on the title and date views. The holder listens to those two views and passes the
 * position to CourseletItemClickInterface.onItemClick; while no interface is set, taps do nothing.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.view.StyledTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class EmailAdapter extends BaseAdapter
{
	List<Email> emails;
	CourseletItemClickInterface itemClickInterface;
	Context context;
	LayoutInflater layoutInflater;
	DateFormat dateFormat;
	
	public EmailAdapter(Context context, List<Email> emails)
	{
		super();
		this.context = context;
		this.emails =emails;
		// Built once, so the short style uses the default locale as it was at construction.
		dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public void setEmails(List<Email> emails) {
		this.emails = emails;		
	}

	@Override
	public int getCount() {
		return emails.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Email getItem(int position) {
		return emails.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
		if (convertView == null)
        {			
			convertView = layoutInflater.inflate(R.layout.list_item_email, parent, false);
			holder = new ViewHolder(convertView);
            convertView.setTag(R.id.tag_viewholder, holder);
        }
		else
		{
			holder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);			
		}
		
		// Refreshed on every bind because a recycled row may have shown another position.
		holder.setPosition(position);
		
		Email email = emails.get(position);
		
		// Both branches set boldness explicitly, otherwise a recycled row from an unread email
		// would stay bold.
		if(email.getUnread())
		{
			holder.textTitle.setBold(true);
			holder.textDate.setBold(true);
		}
		else
		{
			holder.textTitle.setBold(false);
			holder.textDate.setBold(false);
		}
		
		holder.textTitle.setText(email.getSubject());
		holder.textDate.setText(dateFormat.format(email.getDate()));
		
		return convertView;		
	}
	
	public void setItemClickInterface(CourseletItemClickInterface itemClickInterface) {
		this.itemClickInterface = itemClickInterface;		
	}
	
	public class ViewHolder implements View.OnClickListener
	{
		public View view;
		public StyledTextView textTitle;
		public StyledTextView textDate;
		
		public ViewHolder(View view)
		{
			this.view = view;
			this.textTitle = (StyledTextView) view.findViewById(R.id.textTitle);
			this.textDate = (StyledTextView) view.findViewById(R.id.textDate);
			// Only the title and date views report clicks; taps elsewhere in the row do not reach
			// onItemClick.
			this.textTitle.setOnClickListener(this);
			this.textDate.setOnClickListener(this);
		}
		
		public void setPosition(int position) 
		{
			textTitle.setTag(R.id.tag_position, position);
			textDate.setTag(R.id.tag_position, position);
		}					

		@Override
		public void onClick(View view) {
			
			if(itemClickInterface != null)
			{						
				// setPosition stored an Integer, and its text is parsed back to the row index.
				int position = Integer.parseInt(view.getTag(R.id.tag_position).toString());
				
				if(itemClickInterface != null)
					itemClickInterface.onItemClick(position);
			}
		}
	}
}
