package com.dalrotec.control.center.ui;

import android.app.Activity;

/**
 * Q&A screen opened from the Q&A row of MyActivity; its action bar shows the row's title, the
 * label the manifest gives it.
 */
public class QandAActivity extends Activity {
}
