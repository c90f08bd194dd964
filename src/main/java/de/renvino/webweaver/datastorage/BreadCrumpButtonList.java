/*
 * Keeps the breadcrumb trail of a folder navigation in two parallel lists, navBtnList and entries:
 * when positions arrive in order, index i holds the crumb tagged i and the entry it shows, and
 * index 0 is the home crumb with a null entry. updateNavigation appends a crumb when going deeper,
 * truncates the trail when going back, and clears it at the root. A crumb click arrives through
 * breadCrumpButtonClicked, which truncates first and then forwards the index to
 * breadCrumpButtonListInterface.
 */
package de.renvino.webweaver.datastorage;

import android.content.Context;
import android.view.View;
import android.view.ViewManager;
import android.widget.LinearLayout;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.interfaces.BreadCrumpButtonInterface;
import de.renvino.webweaver.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class BreadCrumpButtonList implements BreadCrumpButtonInterface {
	private List <BreadCrumpButton> navBtnList = new ArrayList<>();
	private List <StorageEntry> entries = new ArrayList<>();
	public BreadCrumpButtonInterface breadCrumpButtonListInterface = null;
	private Context context;
	private View view;
	
	public BreadCrumpButtonList(Context context, View view) {
		this.context = context;
		this.view = view;
	}
	
	public List<StorageEntry> getEntryList() {
		return entries;
	}
	
	public void clearList() {
		if (navBtnList != null) {
			navBtnList.clear();
			LinearLayout lv = view.findViewById(R.id.activityDataStorage_navigation);
			lv.removeAllViews();
		}
		if (entries != null) {
			entries.clear();
		}
	}
	
	public List<BreadCrumpButton> getList() {
		return navBtnList;
	}
	
	/**
	 * remove views
	 * @param position
	 */
	private void remove(int position) {
		// Removes the separator as well as the crumb; from a click the index is at least 2, so the
		// crumb always has a separator in the layout.
		View btn = navBtnList.get(position).getNavButton();
		((ViewManager)btn.getParent()).removeView(btn);

		View tv = navBtnList.get(position).getSeperator();
		((ViewManager)tv.getParent()).removeView(tv);

		navBtnList.remove(position);
		entries.remove(position);
	}
	
	/**
	 * add breadcrump name to bredcrump-list
	 * add views
	 * @param se
	 * @param num
	 */
	public void add(StorageEntry se, int num) {
		entries.add(se);
		
		LinearLayout lv = view.findViewById(R.id.activityDataStorage_navigation);
		BreadCrumpButton bcb = new BreadCrumpButton(context);
		bcb.breadCrumpButtonInterface = this;
		if (se != null) {
			bcb.newBreadCrump(se.getName(), num);
		} else {
			bcb.newBreadCrump(null, num);
		}
		
		// Index 0 becomes the home crumb: a folder icon with no text, no background and no
		// separator before it.
		if (num == 0) {
			bcb.getNavButton().setBackgroundResource(0);
			bcb.getNavButton().setText(null);
			bcb.newCompoundDrawables(R.drawable.filestorage_folder, 0, 0, 0);
			Utility.setLeftBreadcrumbButton(bcb.getNavButton());
			bcb.setCompoundDrawablePadding(0);
		} else if (num == 1) {
			bcb.addSeperator(num);
			lv.addView(bcb.getSeperator());
		} else {
			bcb.addSeperator(num);
			lv.addView(bcb.getSeperator());
		}
        
		lv.addView(bcb.getNavButton());		
		navBtnList.add(bcb);
	}
	
	/**
	 * update navigation
	 * add, remove views and breadcrump away
	 * @param position
	 * @param se
	 */
	public void updateNavigation(int position, StorageEntry se) {
		if (position == 0) { 
			clearList();
		} else if (position >= navBtnList.size()) { 
			// Entering the first folder also creates the home crumb in front of it.
			if (position == 1) {
				add(null, 0); // Home
			}

			navBtnList.get(navBtnList.size()-1).removeFocus();

			add(se, position);
		} else if (position+1 < navBtnList.size()) {
			// Keeps the clicked crumb and drops everything after it; with crumbs 0 to 3, position
			// 1 removes index 2 twice, because each removal shifts the next crumb down, leaving
			// crumbs 0 and 1.
			position++;
			while (position < navBtnList.size()) {
				remove(position);
			} 
		}
	}

	/*
	 * If a button in the breadcrump button list is clicked
	 * we redraw the list and notify the listener of this
	 * BreadCrumpButtonList
	 */
	@Override
	public void breadCrumpButtonClicked(int num) {
		updateNavigation(num, null);
		breadCrumpButtonListInterface.breadCrumpButtonClicked(num);
	}
}
