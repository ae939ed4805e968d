/*
 * Provides static helpers that let an activity bind to EasyPushService and judge whether cached
 * recommendation data is current. The cached data is XML files in a common folder on external
 * storage. bindToService stores a ServiceBinder in a static map and publishes the bound interface
 * in the static mService. checkUpdate and getLatestApplications read the cache when it was
 * modified today and otherwise ask the service through mService to refresh it. The service can
 * only be reached after a binding has connected. Shared preferences keep the time the mainstay
 * dialog was last shown and a saved package list string.
 */
package com.caldalin.ezsdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class EasyPush implements EasyConstants {
	
	private static final String TAG="sampleuser";

	Callbacks mCallback;
	
	public static interface Callbacks {
		public void notifyUpdate();
		
		public void checkUpdate();
	}

	public enum CheckUpdateState {
		UPDATE_STATE_LOCAL,
		UPDATE_STATE_WAIT,
		UPDATE_STATE_NETWORK,
		UPDATE_STATE_ERROR
	}

	/**
	 * Built from one application element of the mainstay file; timestamp stays 0 when that
	 * attribute is missing.
	 */
	public static class MainStayItem implements Serializable {
		String title;
		String packagename;
		long timestamp;
		String description;
	}

	/**
	 * One entry of the app list file; any field with no matching XML attribute stays null.
	 */
	public static class ApplicationItem implements Serializable {
		private String mTitle;
		private String mPrice;
		private String mRate;
		private String mPackageName;
		private String mClassName;
		private String mPublisher;
		private String mVersion;
		private String mIconUrl;
		private Drawable mIconfile;

		public void setValue(String title, String price, String rate,
				String packagename, String classname, String publisher,
				String version, String iconUrl, Drawable iconFile) {
			mTitle = title;
			mPrice = price;
			mRate = rate;
			mPackageName = packagename;
			mClassName = classname;
			mPublisher = publisher;
			mVersion = version;
			mIconUrl = iconUrl;
			mIconfile = iconFile;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setPrice(String price) {
			mPrice = price;
		}

		public void setRate(String rate) {
			mRate = rate;
		}

		public void setPackageName(String packagename) {
			mPackageName = packagename;
		}

		public void setclassName(String classname) {
			mClassName = classname;
		}

		public void setPublisher(String publisher) {
			mPublisher = publisher;
		}

		public void setVersion(String version) {
			mVersion = version;
		}

		public void setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
		}

		public void setIcon(Drawable iconFile) {
			mIconfile = iconFile;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPrice() {
			return mPrice;
		}

		public String getRate() {
			return mRate;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getClassName() {
			return mClassName;
		}

		public String getPublisher() {
			return mPublisher;
		}

		public String getVersion() {
			return mVersion;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public Drawable getIcon() {
			return mIconfile;
		}

		@Override
		public String toString() {
			return "Application item, title : " + mTitle + ", price : "
					+ mPrice + ", packageName : " + mPackageName
					+ ", version : " + mVersion + ", iconUrl : " + mIconUrl;
		}
	}

	/**
	 * Returned by bindToService; its wrapper is the map key for the connection, so
	 * unbindFromService needs this same token.
	 */
	public static class ServiceToken {
		ContextWrapper mContextWrapper;

		ServiceToken(ContextWrapper context) {
			mContextWrapper = context;
		}
	}

	/**
	 * Set when a ServiceBinder connects and cleared on disconnect or when the last binding is
	 * released. It is shared by all bindings.
	 */
	public static IEasyPushService mService = null;
	/**
	 * ContextWrapper does not override equals, and each bind call makes a new wrapper, so binding
	 * the same activity twice gives two separate entries.
	 */
	private static HashMap<Context, ServiceBinder> mConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Starts and binds EasyPushService through a wrapper around the outermost activity. Returns a
	 * token for unbindFromService, or null when binding fails or throws.
	 */
	public static ServiceToken bindToService(Activity context,
			ServiceConnection callback) {
		try {
			// An embedded child activity has a parent; binding through the parent ties the
			// connection to the activity that actually hosts the screen.
			Context realActivity = context.getParent();
			if (realActivity == null) {
				realActivity = context;
			}
			ContextWrapper cw = new ContextWrapper(realActivity);
			// The service is started explicitly because the bind flags are 0, and without
			// BIND_AUTO_CREATE a bind alone does not create the service.
			cw.startService(new Intent(cw, EasyPushService.class));
			ServiceBinder sb = new ServiceBinder(callback);
			Intent intent = new Intent(cw, EasyPushService.class);
			if (cw.bindService(intent, sb, 0)) {
				// Only successful binds are recorded, so a failed bind leaves nothing to release.
				mConnectionMap.put(cw, sb);
				return new ServiceToken(cw);
			}

		} catch (Exception e) {
			Log.e(TAG,"bindToService exception : "+e.toString());
		}
		return null;
	}

	/**
	 * Releases the connection recorded for the token; a null or already released token does
	 * nothing.
	 */
	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ContextWrapper cw = token.mContextWrapper;
		ServiceBinder sb = mConnectionMap.remove(cw);
		if (sb == null) {
			return;
		} else {
			cw.unbindService(sb);
			// mService is cleared only when no binding remains, because other bindings still share
			// it.
			if (mConnectionMap.isEmpty()) {
				mService = null;
			}
		}
	}

	/**
	 * Publishes the service interface into the static mService and then forwards each event to the
	 * caller's optional callback.
	 */
	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set before forwarding, so the caller's onServiceConnected can already use
			// EasyPush.mService.
			mService = IEasyPushService.Stub.asInterface(service);
			Log.e(TAG,"onServiceConnected, mService is null ? "+(mService==null));
			if (mCallback != null) {
				mCallback.onServiceConnected(name, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(name);
			}
			// Cleared after forwarding, so the callback still sees the old interface while it
			// handles the disconnect.
			mService = null;
		}

	}
	
	static ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
		}
	};
	
	/**
	 * True only on writable mounted external storage where the common folder exists or can be
	 * created.
	 */
	public static boolean commonFolderAvailable() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File common = new File(Environment.getExternalStorageDirectory()
						+"/" + CALDALIN_COMMON_FOLDER);
			// If a plain file already has the folder's name, mkdir fails and the result is false.
			if (!common.exists() || !common.isDirectory()) {
				if(common.mkdir()) {
					return true;
				}else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	// True when the cached file was last modified today (or later)
	private static boolean checkUpdatedTodayLocal(Context context,String filename) {
		boolean ret = false;
		// Read-only media passes this test, but commonFolderAvailable needs writable media, so the
		// result is still false there.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || 
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			if(EasyPush.commonFolderAvailable()) {
				File list = new File(Environment.getExternalStorageDirectory() + "/" + CALDALIN_COMMON_FOLDER + "/" + filename);
				// A missing or empty file counts as not updated today.
				if(list.exists() && list.isFile() && list.length() != 0) {
					Date modTime = new Date(list.lastModified());
					Date now = new Date(System.currentTimeMillis());
					// Compares calendar year, month and day-of-month in the default time zone, not
					// elapsed time. A file written late yesterday is old even a minute later,
					// while one written this morning counts as current all day.
					if(modTime.getYear() > now.getYear() ||
							(modTime.getYear() == now.getYear() && modTime.getMonth() > now.getMonth())||
							(modTime.getYear() == now.getYear() && modTime.getMonth() == now.getMonth() && modTime.getDate() >= now.getDate())) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * True when no display time has been saved yet, or when today is a later calendar day than the
	 * saved display time. Example: shown at 14:00 on day N gives false for the rest of day N and
	 * true from midnight of day N+1.
	 */
	public static boolean needToDisplayMainstayDialog(Context context) {
		boolean ret = false;
		SharedPreferences preferences=context.getSharedPreferences(CALDALIN_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		long timestamp = preferences.getLong("display_mainstay_stamp", -1);
		// getLong returns the -1 default when saveDisplayMainstayDialogInfo has never run.
		if(timestamp <0) {
			Log.e(TAG,"needToDisplayMainstayDialog timestamp is "+timestamp+", will return false");
			ret = true;
		}else {
			Date lastDisplayTime = new Date(timestamp);
			Date now = new Date(System.currentTimeMillis());
			Log.e(TAG,"needToDisplayMainstayDialog lastDisplay year : "+lastDisplayTime.getYear()+", month : "+lastDisplayTime.getMonth()+", day : "+lastDisplayTime.getDay()+", date : "+lastDisplayTime.getDate());
			Log.e(TAG,"needToDisplayMainstayDialog today year : "+now.getYear()+", month : "+now.getMonth()+", day : "+now.getDay()+", date : "+now.getDate());
			Log.e(TAG,"needToDisplayMainstayDialog : "+String.valueOf(now.getYear() > lastDisplayTime.getYear()));
			Log.e(TAG,"needToDisplayMainstayDialog : "+String.valueOf((now.getYear() == lastDisplayTime.getYear() &&  now.getMonth() > lastDisplayTime.getMonth())));
			Log.e(TAG,"needToDisplayMainstayDialog : "+String.valueOf((now.getYear() == lastDisplayTime.getYear() &&  now.getMonth() == lastDisplayTime.getYear() &&
						now.getDate() > lastDisplayTime.getDate())));
			Log.e(TAG,"needToDisplayMainstayDialog : "+String.valueOf(now.getDate() > lastDisplayTime.getDate()));
			if(now.getYear() > lastDisplayTime.getYear() ||
					(now.getYear() == lastDisplayTime.getYear() &&  now.getMonth() > lastDisplayTime.getMonth())||
					(now.getYear() == lastDisplayTime.getYear() &&  now.getMonth() == lastDisplayTime.getMonth() &&
					now.getDate() > lastDisplayTime.getDate())) {
				ret = true;
				Log.e(TAG,"needToDisplayMainstayDialog return true");
			}else {
				Log.e(TAG,"return false of needToDisplayMainstayDialog");
				ret = false;
			}
		}
			return ret;
	}
	
	/**
	 * commit writes synchronously, so a later needToDisplayMainstayDialog call sees the new time.
	 */
	public static void saveDisplayMainstayDialogInfo(Context context) {
		SharedPreferences preferences=context.getSharedPreferences(CALDALIN_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		preferences.edit().putLong("display_mainstay_stamp", System.currentTimeMillis()).commit();
	}
	
	/**
	 * Asks the service to refresh the mainstay data when its cache file was not modified today.
	 * Returns true when the app list cache is not current or lists a package missing from pl; pn
	 * is only logged.
	 */
	public static boolean checkUpdate(Activity context,String pn,String pl) {
		Log.e(TAG,"enter into EasyPush checkUpdatedTodayLocal : packageName : "+pn);
		if(EasyPush.checkUpdatedTodayLocal(context,EasyConstants.CALDALIN_MAINSTAY_FILE)) {
			List<MainStayItem> list = EasyPush.getMainStayApplicationsLocal(context);
			Iterator<MainStayItem> iter = list.iterator();
			while(iter.hasNext()) {
				MainStayItem item = iter.next();
				long timestamp = item.timestamp;
				if(timestamp < 0) {
					continue;
				} 
				Date displayTime = new Date(timestamp);
				Date now = new Date(System.currentTimeMillis());
				if(!(displayTime.getYear() > now.getYear() ||
						(displayTime.getYear() == now.getYear() && displayTime.getMonth() > now.getMonth()) ||
						(displayTime.getYear() == now.getYear() && displayTime.getMonth() == now.getYear() && displayTime.getDay() >= now.getDay()))) {
					
				}
			}
		} else {
			try {
				// When no binding has connected, the refresh is skipped without error.
				if(mService != null) {
					mService.updateMainStay();
				}
			} catch(Exception e) {
				Log.e(TAG,"exception in checkupdate : "+e.toString());
			}
		}
		
		if(EasyPush.checkUpdatedTodayLocal(context,EasyConstants.CALDALIN_APP_LIST)) {
			ArrayList<ApplicationItem> applicationItems = EasyPush.readApplicationsFromXml(EasyConstants.CALDALIN_APP_LIST);
			for(ApplicationItem item : applicationItems) {
				// This is a substring test on the whole pl string. Example: if pl contains
				// "com.a.bc", the package "com.a.b" counts as present and does not trigger true.
				if(item.getPackageName() != null && !pl.contains(item.getPackageName())) {
					return true;
				}
			}
		}else {
			// A missing, empty or older app list always reports an update.
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the parsed app list when it was modified today. Otherwise it asks the service to
	 * fetch a new list for pn and pl and returns an empty list.
	 */
	public static ArrayList<ApplicationItem> getLatestApplications(Activity context,String pn,String pl) {
		ArrayList<ApplicationItem> ret = new ArrayList<ApplicationItem>();
		if(EasyPush.checkUpdatedTodayLocal(context,EasyConstants.CALDALIN_APP_LIST)) {
			Log.e(TAG,"return latest applications from local");
			ret = EasyPush.readApplicationsFromXml(EasyConstants.CALDALIN_APP_LIST);
		} else {
			try {
				Log.e(TAG,"return latest applications from server");
				// If no service is bound, this throws NullPointerException, which is caught, so
				// the caller still gets the empty list.
				EasyPush.mService.checkUpdate(pn,pl);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	

	/**
	 * Parses an XML file in the common folder into ApplicationItem objects, one for each
	 * application start tag.
	 */
	private static ArrayList<ApplicationItem> readApplicationsFromXml(String filename) {
		ArrayList<ApplicationItem> appList = new ArrayList<ApplicationItem>();
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream instream = null;
		// Any I/O or parse error ends the loop; the items collected before it are still returned,
		// and the stream is closed in finally.
		try {
			instream = new FileInputStream(Environment.getExternalStorageDirectory()+"/"+CALDALIN_COMMON_FOLDER+"/"+filename);
			parser.setInput(instream, "UTF-8");
			int event = parser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Tags are matched by name at any nesting depth; other tags and unknown
					// attributes are ignored.
					if(tagName.equals("application")) {
						int count = parser.getAttributeCount();
						ApplicationItem item = new ApplicationItem();
						for(int i=0;i<count;i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(attrName.equals("title")) {
								item.setTitle(attrValue);
							}
							else if(attrName.equals("price")) {
								item.setPrice(attrValue);
							}
							else if(attrName.equals("packagename")) {
								item.setPackageName(attrValue);
							}
							else if(attrName.equals("classname")) {
								item.setclassName(attrValue);
							}
							else if(attrName.equals("publisher")) {
								item.setPublisher(attrValue);
							}
							else if(attrName.equals("version")) {
								item.setVersion(attrValue);
							}
							else if(attrName.equals("iconurl")) {
								item.setIconUrl(attrValue);
							}
							else if(attrName.equals("iconfile")) {
								// The iconfile attribute's value is not used; the icon comes from
								// icons/<title>.png. That path uses the title only if the title
								// attribute came earlier in the tag; otherwise the title is still
								// null and the path ends in null.png.
								File dir = new File(Environment.getExternalStorageDirectory()+"/"+CALDALIN_COMMON_FOLDER+"/"+CALDALIN_APP_ICONS+"/"+item.getTitle()+".png");
                                if(dir.exists() && dir.isFile()) {
                                	Drawable drawable = Drawable.createFromPath(dir.getPath());
 								   item.setIcon(drawable);
                                }
							}
						}
						appList.add(item);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(instream != null) {
				try {
					instream.close();
				}catch(Exception e) {}
			}
		}
		return appList;
	}
	

	/**
	 * Parses the mainstay cache file into MainStayItem objects the same way
	 * readApplicationsFromXml parses the app list.
	 */
	private static List<MainStayItem> getMainStayApplicationsLocal(Context context) {
		ArrayList<MainStayItem> appList = new ArrayList<MainStayItem>();
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream instream = null;
		try {
			instream = new FileInputStream(Environment.getExternalStorageDirectory()+"/"+CALDALIN_COMMON_FOLDER+"/"+CALDALIN_MAINSTAY_FILE);
			parser.setInput(instream, "UTF-8");
			int event = parser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if(tagName.equals("application")) {
						int count = parser.getAttributeCount();
						MainStayItem item = new MainStayItem();
						for(int i=0;i<count;i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(attrName.equals("title")) {
								item.title = attrValue;
							}
							else if(attrName.equals("packagename")) {
								item.packagename = attrValue;
							}
							else if(attrName.equals("timestamp")) {
								// A non-numeric timestamp throws out of the loop, so this item and
								// any later ones are dropped while earlier ones are kept.
								item.timestamp = Long.parseLong(attrValue);
							}
						}
						appList.add(item);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(instream != null) {
				try {
					instream.close();
				}catch(Exception e) {}
			}
		}
		return appList;
	}
	
	/**
	 * Returns the saved string, or an empty string when nothing has been saved yet.
	 */
	public static String getInstalledPackageListForApp(Context context) {
		String ret = null;
		SharedPreferences preferences=context.getSharedPreferences(CALDALIN_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		ret = preferences.getString(EasyConstants.EASYPREFERENCE_PACKAGELIST,"");
		return ret;
	}
	
	/**
	 * commit blocks until the write is done, so callers should avoid the main thread if that delay
	 * matters.
	 */
	public static void saveInstalledPackageListForApp(Context context,String packagelist) {
		SharedPreferences preferences=context.getSharedPreferences(CALDALIN_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		preferences.edit().putString(EasyConstants.EASYPREFERENCE_PACKAGELIST, packagelist).commit();
	}

}
