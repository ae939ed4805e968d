/*
 * Reuses the row's text and layout but swaps the image for a Switch, which becomes child 1 after
 * the text.
 */
package com.dalrotec.control.center.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A settings row built from the layout's XML: a text on the left and a toggle on the right.
 */
public class HiCtrlSettingsToggleItemView extends HiCtrlSettingsItemView {

	Switch mToggle;

	public HiCtrlSettingsToggleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Removing the image first puts the Switch in the right-hand slot, where it gets
		// LinearLayout's default wrap-content size.
		removeView(mRightImg);
		mToggle = new Switch(context);
		addView(mToggle);
	}

	public void setToggleListener(CompoundButton.OnCheckedChangeListener listener) {
		mToggle.setOnCheckedChangeListener(listener);
	}

	/**
	 * When setChecked changes the state, it also calls the listener set through setToggleListener.
	 */
	public void setToggleState(boolean checked) {
		mToggle.setChecked(checked);
	}
}
