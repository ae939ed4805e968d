/*
 * Builds the spread dialog with two fixed actions, support and share, and sends a chosen row to
 * the matching SpreadOperation call. The dialog exists from construction, but init must run before
 * show because it installs the adapter and the default click listener. show, dismiss and isShowing
 * only forward to the dialog.
 */
package com.dalrotec.control.center.spread;

import android.content.Context;

import com.dalrotec.control.center.R;

import java.util.ArrayList;

public class SpreadManager {

	Context mContext;

	UIDialog mSpreadDialog;
	
	SpreadAdapter mAdapter;


	public SpreadManager(Context context) {
		mContext = context;
		mSpreadDialog = new UIDialog(mContext);
	}
	
	public void init() {
		
		ArrayList<SpreadAdapter.SpreadItem> actions = new ArrayList<SpreadAdapter.SpreadItem>();
		
		SpreadAdapter.SpreadItem support = new SpreadAdapter.SpreadItem(mContext.getResources().getString(R.string.action_support), SpreadAdapter.ACTION_SUPPORT);
		SpreadAdapter.SpreadItem share = new SpreadAdapter.SpreadItem(mContext.getResources().getString(R.string.action_share), SpreadAdapter.ACTION_SHARE);
			
		// Items are added in this order, so support becomes the top row and share the bottom row.
		actions.add(support);
		actions.add(share);
		
		mAdapter = new SpreadAdapter(mContext, actions);
		
		mSpreadDialog.setAdapter(mAdapter);
		mSpreadDialog.setOnItemClickListener(new SimpleItemClickListener());
	}
	
	public void show() {
		mSpreadDialog.show();
	}

	public void dismiss() {
		mSpreadDialog.dismiss();
	}
	
	public boolean isShowing() {
		return mSpreadDialog.isShowing();
	}
	
	/**
	 * The dialog holds one listener, so this replaces SimpleItemClickListener. The built-in
	 * support and share handling then stops unless the new listener does the same work.
	 */
	public void setOnItemClickListener(UIDialog.OnItemClickListener l) {
		this.mSpreadDialog.setOnItemClickListener(l);	
	}
	
	public class SimpleItemClickListener implements UIDialog.OnItemClickListener {

		@Override
		public void onItemClick(Object obj) {
			// The cast holds because SpreadAdapter.getItem returns the SpreadItem at the clicked
			// index.
			SpreadAdapter.SpreadItem item = (SpreadAdapter.SpreadItem) obj;
			int action = item.action;
			switch (action) {
			case SpreadAdapter.ACTION_SUPPORT:
				SpreadOperation.handleSupport(mContext);
				break;
			case SpreadAdapter.ACTION_SHARE:
				SpreadOperation.handleShare(mContext);
				break;

			default:
				break;
			}
		}
		
	}
}
