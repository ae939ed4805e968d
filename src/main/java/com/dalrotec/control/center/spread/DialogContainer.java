/*
 * Stacks dialog rows vertically, giving each row a background chosen by its position and putting a
 * divider image between consecutive rows. The divider drawable and its height are read once from
 * the view's XML attributes at construction, and every later addItem call reuses them.
 */
package com.dalrotec.control.center.spread;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrotec.control.center.R;

public class DialogContainer extends LinearLayout {

	/**
	 * Divider thickness in pixels from the dividerHeight attribute. It is 0 when the attribute is
	 * absent, and then addItem falls back to the drawable's intrinsic height.
	 */
	private int mDividerHeight;

	private Drawable mDividerDrawable;

	public DialogContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialogContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DialogContainer, defStyle, 0);
		mDividerDrawable = a
				.getDrawable(R.styleable.DialogContainer_android_divider);
		mDividerHeight = a.getDimensionPixelSize(
				R.styleable.DialogContainer_android_dividerHeight, 0);
		a.recycle();
	}

	/**
	 * Callers must add rows in order from 0 to size-1. For size 3 this adds the top row, a
	 * divider, the center row, a divider and the bottom row, five children in all. Index 0 is
	 * tested first, so a single row (size 1) gets the top background, not the bottom one.
	 */
	public void addItem(int size,int index, View item) {
		Context ctx = getContext();
		if (mDividerDrawable != null && index != 0) {
			ImageView iv = new ImageView(ctx);
			int dividerHeight ;
			if(mDividerHeight>0){
				dividerHeight = mDividerHeight;
			}else{
				dividerHeight = mDividerDrawable.getIntrinsicHeight();
			}
			LinearLayout.LayoutParams layPaDivider = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dividerHeight);					
			layPaDivider.setMargins(0, 0, 0, 0);
			iv.setLayoutParams(layPaDivider);
			iv.setBackgroundDrawable(mDividerDrawable);
			addView(iv);
		}
		if(index == 0){
			item.setBackgroundResource(R.drawable.hi_dialog_item_group_top);
		}else if(index == size-1){
			item.setBackgroundResource(R.drawable.hi_dialog_item_group_bottom);
		}else{
			item.setBackgroundResource(R.drawable.hi_dialog_item_group_center);
		}
		addView(item);
	}

}
