/*
 * Stand-in for the RangerNew ad SDK (outside code, not rebuilt): start is accepted and no ad is
 * ever shown.
 */
package com.sweet.rangermob;

import android.content.Context;

public class RangerNew {

	public static void start(Context context) {
	}
}
