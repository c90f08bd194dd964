/*
 * Feeds a list view with courselet units and hides a trailing "LEKTIONSENDE" unit from the count.
 * getView reuses or inflates a row and keeps its ViewHolder under tag_viewholder. It stamps the
 * row position under tag_position on each clickable child, and the holder picks the icon layout or
 * the "UEBUNG" layout from the unit's type. The adapter itself listens to every row's clicks and
 * forwards the tagged position to the CourseletListClickInterface, which must be set first or
 * clicks are dropped.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;
import de.renvino.webweaver.utility.Translator;

import java.util.List;

public class CourseletUnitAdapter extends BaseAdapter implements View.OnClickListener
{
	List<CourseletUnit> unitList;
	CourseletListClickInterface courseletListClickInterface;
	Context context;
	LayoutInflater layoutInflater;
	
	public CourseletUnitAdapter(Context context, List<CourseletUnit> units)
	{
		super();
		this.context = context;
		this.unitList = units;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the reference; no notify method is called here.
	 */
	public void setUnitList(List<CourseletUnit> units) {
		this.unitList = units;		
	}

	@Override
	public int getCount() {		
		// das 'LEKTIONSENDE' muss ausgeschlossen werden			
		if( unitList.size()  > 0)
		{
			// Only the last unit is checked: with five units whose last has type "LEKTIONSENDE"
			// the count is 4, so rows 0 to 3 are drawn and the marker never gets a view.
			if( "LEKTIONSENDE".equals(unitList.get(unitList.size()-1).getType()))
				return unitList.size()-1;			
		}
		
		return unitList.size();
	}
	
	@Override
	public long getItemId(int position) { return 0; }

	@Override
	public CourseletUnit getItem(int position) { return unitList.get(position); }

	public void setCourseletListClickInterface(CourseletListClickInterface courseletListClickInterface) {
		this.courseletListClickInterface = courseletListClickInterface;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
		if (convertView == null)
        {			
			convertView = layoutInflater.inflate(R.layout.list_item_courselet_unit, parent, false);
            holder = new ViewHolder(convertView);
            // A keyed tag is used so the position tag under tag_position can sit on the same root
            // view.
            convertView.setTag(R.id.tag_viewholder, holder);
        }
		else
		{
			holder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);			
		}
			
		// Set on every bind, since a recycled row may have shown another position.
		holder.setPosition(position);
		
		CourseletUnit unit = unitList.get(position);		
			
		// The progress is scaled by 100 and truncated, so 0.456 becomes 45; this runs for every
		// type, even where the bar ends up hidden.
		holder.progressBar.setProgress((int)(unit.getProgress() * 100.0));		
		holder.setUnit(unit);		
			
		return convertView;		
	}
	
	public class ViewHolder
	{
		public View view;
		public ImageView imageIcon;
		public ImageView imageInfo;
		public TextView textTitle;
		public TextView textCenter;
		public ProgressBar progressBar;
		
		public ViewHolder(View view)
		{
			this.view = view;
			this.imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
			this.imageInfo = (ImageView) view.findViewById(R.id.imageInfo);
			this.textTitle = (TextView) view.findViewById(R.id.textTitle);
			this.textCenter = (TextView) view.findViewById(R.id.textCenter);
			this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);			
			
			// Listeners are attached once per inflated row, and the same adapter instance handles
			// all of them.
			view.setOnClickListener(CourseletUnitAdapter.this);
			imageInfo.setOnClickListener(CourseletUnitAdapter.this);
			textTitle.setOnClickListener(CourseletUnitAdapter.this);
			textCenter.setOnClickListener(CourseletUnitAdapter.this);
		}
		
		public void setPosition(int position) 
		{
			view.setTag(R.id.tag_position, position);
			imageInfo.setTag(R.id.tag_position, position);
			textTitle.setTag(R.id.tag_position, position);
			textCenter.setTag(R.id.tag_position, position);
		}

		public void setUnit(CourseletUnit unit) 		
		{			
			// Types not listed here change nothing, so a recycled row keeps the visibilities and
			// texts of the unit it showed before.
			switch( unit.getType() )
			{
				case "UEBUNG" :
								setLearningUnit(unit);				
								break;
								
				case "TEST" :
				case "ABSCHLUSSTEST" :
				case "FILM" :					
				case "DIASHOW" :					
				case "LAUTTABELLE" :
								setIconUnit(unit);
								break;				
			}
		}
		
		public void setIconUnit(CourseletUnit unit)
		{
			// INVISIBLE rather than GONE keeps the hidden views' space in the layout.
			imageInfo.setVisibility(View.INVISIBLE);
			textTitle.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			imageIcon.setVisibility(View.VISIBLE);
			textCenter.setVisibility(View.VISIBLE);
			
			String title = unit.getTitle();
			title = Translator.getTranslation(title);
			
			textCenter.setText(title);
			imageIcon.setImageResource(unit.getTypeImage());			
		}
		
		public void setLearningUnit(CourseletUnit unit)
		{
			imageInfo.setVisibility(View.VISIBLE);
			textTitle.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			imageIcon.setVisibility(View.INVISIBLE);
			textCenter.setVisibility(View.INVISIBLE);
			
			String title = unit.getTitle();		
			title = Translator.getTranslation(title);
			
			textTitle.setText(title);		
		}
	}

	@Override
	public void onClick(View view) 
	{
		if(courseletListClickInterface != null)
		{						
			// setPosition stored an Integer, and its text is parsed back to the row index.
			int position = Integer.parseInt(view.getTag(R.id.tag_position).toString());
			
			// Only the info image reports an info click; the row, title and centre text all report
			// an item click.
			if(view.getId() == R.id.imageInfo)
				courseletListClickInterface.onUnitInfoClick(position);
			else
				courseletListClickInterface.onUnitItemClick(position);
		}
	}
}
