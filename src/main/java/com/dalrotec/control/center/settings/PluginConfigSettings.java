package com.dalrotec.control.center.settings;

import android.app.Activity;

/**
 * Settings screen opened from its row of MyActivity; its action bar shows the row's title, the
 * label the manifest gives it.
 */
public class PluginConfigSettings extends Activity {
}
