/*
 * Shared constant values that EasyPush inherits by implementing this interface. They cover a
 * preference file name and key, the name of a folder under the external storage root, cache file
 * names inside it, action-style identifier strings, item field names and two server URLs. Changing
 * a file or folder name moves where EasyPush looks for cached data.
 */
package com.caldalin.ezsdk.push;

public interface EasyConstants {
    public static final int NETWORK_REQUEST_DELAY = 5*1000;
	
	/**
	 * EasyPush opens this preference file in private mode to store the package list and the
	 * mainstay display timestamp.
	 */
	public static final String CALDALIN_SHARED_PREFERENCE="easyapps";
	public static final String EASYPREFERENCE_PACKAGELIST="packagelist";

	public static final String CALDALIN_COMMON_FOLDER = "caldalin";
	public static final String CALDALIN_APP_ICONS = "icons";
	/**
	 * The leading dot hides these cache files from ordinary Unix-style directory listings.
	 */
	public static final String CALDALIN_APP_LIST=".latest_list";
	public static final String CALDALIN_APPLIST_FINISHED="com.caldalin.ezsdk.applist_finished";

	public static final String CALDALIN_MAINSTAY_FILE = ".mainstay";

	public static final String CALDALIN_MAINSTAY_APPLICATION_TITLE="mainstay_title";
	public static final String CALDALIN_MAINSTAY_APPLICATION_PACKAGENAME="mainstay_packagename";
	
	public static final String CALDALIN_MAINSTAY_FINISHED="com.caldalin.ezsdk.mainstay_finished";


	public static final String MAINSTAY_APPS_URL="http://www.apps.example/recommanded/recommand_app.php";
	public static final String ALL_RECOMMED_APPS_URL="http://www.apps.example/recommanded/recommand_app_list.php";

}
