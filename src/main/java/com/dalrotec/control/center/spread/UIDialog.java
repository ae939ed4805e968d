/*
 * Turns an adapter into a column of clickable rows inside a DialogContainer, with a cancel button
 * below. The container is inflated in the constructor, so setAdapter can run before the dialog is
 * first shown; onCreate later places that same container into the dialog layout. Tapping a row
 * passes the adapter's item for that position to the listener, if one is set, and then dismisses
 * the dialog.
 */
package com.dalrotec.control.center.spread;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalrotec.control.center.R;

public class UIDialog extends Dialog implements View.OnClickListener {

	static final int LAYOUT = R.layout.hi_ui;

	Context mContext;

	UIAdapter mAdapter;

	OnItemClickListener mOnItemClickListener;

	DialogContainer mContainer;
	LinearLayout mContent;
	Button mCancel;

	public UIDialog(Context context) {
		super(context);
		mContext = context;

		// Inflated with a null parent so it can be built before the dialog has a view tree;
		// onCreate attaches it under uiContent.
		mContainer = (DialogContainer) LayoutInflater.from(mContext).inflate(
				R.layout.hi_spread_container, null);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		this.mOnItemClickListener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window accepts feature requests only before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LAYOUT);

		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
		mContent = (LinearLayout) findViewById(R.id.uiContent);
		// If the layout has no uiContent view, the rows never appear, but the dialog still opens
		// with its cancel button.
		if (null != mContent) {
			mContent.addView(mContainer);
		}
	}

	@Override
	protected void onStart() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		window.setBackgroundDrawableResource(R.drawable.trans_bg);
		lp.gravity = Gravity.FILL_HORIZONTAL | Gravity.BOTTOM;

		lp.horizontalMargin = 0;
		lp.verticalMargin = 0;
		lp.dimAmount = 0.38f;
		lp.verticalWeight = 1.0f;
		lp.horizontalWeight = 1.0f;
		lp.windowAnimations = android.R.style.Animation_InputMethod;
	}

	@Override
	public void onClick(View v) {
		if (mCancel == v) {
			dismiss();
		}
	}

	public interface OnItemClickListener {
		void onItemClick(Object obj);
	}

	/**
	 * Moves the observer from the old adapter to the new one and rebuilds the rows at once.
	 * Passing null leaves the container empty.
	 */
	public void setAdapter(UIAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		setupUI();
	}

	private void setupUI() {
		// Clearing first stops a repeated setAdapter from appending a second copy of the rows and
		// dividers.
		mContainer.removeAllViews();
		if (mAdapter != null) {
			final int size = mAdapter.getCount();
			for (int i=0; i< size;i++) { 
				// Copied into a final local so each click listener captures its own position; with
				// three rows the listeners report items 0, 1 and 2.
				final int index = i;
				View item = mAdapter.getView(i, mContainer);
				item.setClickable(true);
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (null != mOnItemClickListener) {
							mOnItemClickListener.onItemClick(mAdapter
									.getItem(index));
						}
						// Runs even when no listener is set, so every row tap closes the dialog.
						dismiss();
					}
				});
				this.mContainer.addItem(size,i, item);
			}
		}
	}

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		public void onChanged() {
		};

		public void onInvalidated() {
		};
	};

}
