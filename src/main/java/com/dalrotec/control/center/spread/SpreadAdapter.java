/*
 * Supplies the rows of the spread dialog from a list of title and action pairs. It inflates one
 * row layout per item and shows only the item's title; the click listener reads the action code
 * back when a row is chosen.
 */
package com.dalrotec.control.center.spread;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotec.control.center.R;

import java.util.List;

public class SpreadAdapter extends UIAdapter {
	/**
	 * Action codes stored in SpreadItem.action and matched in SpreadManager's click listener. Any
	 * other value falls to its default branch and does nothing.
	 */
	public static final int ACTION_SUPPORT = 1;
	public static final int ACTION_SHARE = 2;

	List<SpreadItem> mSpreadItems;

	Context mContext;

	public SpreadAdapter(Context context, List<SpreadItem> items) {
		mContext = context;
		mSpreadItems = items;
	}

	public static class SpreadItem {
		public SpreadItem(String title, int action) {
			this.title = title;
			this.action = action;
		}

		String title;

		int action;
	}

	@Override
	public int getCount() {
		return mSpreadItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mSpreadItems.get(index);
	}
	

	@Override
	public View getView(int index, ViewGroup container) {
		View item = LayoutInflater.from(mContext).inflate(
				R.layout.hi_spread_item, container, false);

		TextView title = (TextView) item.findViewById(R.id.actionTitle);

		SpreadItem it = mSpreadItems.get(index);

		title.setText(it.title);

		return item;
	}
}
