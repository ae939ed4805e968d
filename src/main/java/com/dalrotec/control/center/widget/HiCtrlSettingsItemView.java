/*
 * Builds a horizontal settings row in code: a text view that stretches, followed by an image at
 * the right end. The row starts enabled with black text.
 */
package com.dalrotec.control.center.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row built from the layout's XML: a text on the left and an image on the right.
 */
public class HiCtrlSettingsItemView extends LinearLayout {

	TextView mLeftText;
	ImageView mRightImg;

	public HiCtrlSettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The minimum height is 48 dp converted to pixels, for example 96 px at density 2.0; the
		// padding of 24 is in raw pixels.
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
		setPadding(24, 0, 24, 0);
		mLeftText = new TextView(context);
		// The size is in scaled pixels.
		mLeftText.setTextSize(18);
		// Zero width with weight 1 gives the text all the width the image leaves, which pushes the
		// image to the right end.
		addView(mLeftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mRightImg = new ImageView(context);
		addView(mRightImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Applies the enabled look during construction, so the text starts black.
		setViewEnable(context, true);
	}

	public void setLeftText(String text) {
		mLeftText.setText(text);
	}

	public void setLeftTextColor(int color) {
		mLeftText.setTextColor(color);
	}

	public void setRightImg(int resId) {
		mRightImg.setImageResource(resId);
	}

	/**
	 * A greyed row takes no tap; its text turns grey and stays readable.
	 */
	public void setViewEnable(Context context, boolean enabled) {
		// setEnabled changes only this row, not the enabled state of its child views.
		setEnabled(enabled);
		mLeftText.setTextColor(context.getResources().getColor(
				enabled ? android.R.color.black : android.R.color.darker_gray));
	}
}
