/*
 * Fetches recommended-application lists from a remote endpoint on a background thread, keeps them
 * in two shared lists, announces them by broadcast and copies them to XML files in the common
 * folder on external storage. Bound clients reach it through ServiceStub: checkUpdate runs
 * checkApplistUpdate, which answers from the cached full list or starts a fetch, and
 * updateMainStay fetches the mainstay list and tries to show a dialog.
 * getEasyLatestApplicationList picks which list to fill from the endpoint URL, so both entry
 * points share one fetch, parse and broadcast path. The public entry points lock on the service
 * instance, while the fetch thread writes the lists without that lock.
 */
package com.caldalin.ezsdk.push;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class EasyPushService extends Service implements EasyConstants{
    private static final String TAG = "EasyPushService";
	
	/**
	 * Items from the mainstay endpoint, refilled by each mainstay fetch and sent with
	 * CALDALIN_MAINSTAY_FINISHED. Copy-on-write lets the fetch thread clear and add while other
	 * threads iterate over or serialize the list.
	 */
	private List<EasyPush.ApplicationItem> mDisplayMainstay = new CopyOnWriteArrayList<EasyPush.ApplicationItem>();
	/**
	 * Full recommendation list without the caller's own package, refilled by each list fetch;
	 * checkApplistUpdate treats a non-empty list as a cache it can answer from without fetching.
	 */
	private List<EasyPush.ApplicationItem> mAllApplicationList = new CopyOnWriteArrayList<EasyPush.ApplicationItem>();
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}		
	};
	
	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

    /**
     * Returns true when some recommended package name occurs as a substring of pkgs, e.g. a cached
     * item com.a.game with pkgs "com.a.game;com.b" gives true. A non-empty cache is rebroadcast
     * and checked first; if the cache is empty or has no match, a fetch is started for to_pkg and
     * the list is checked again.
     */
    public boolean checkApplistUpdate(String to_pkg, String pkgs){
        Log.e(TAG, "enter into EasyPushService from package : " + to_pkg);
        synchronized(this){
            boolean bNeedUpdate_from_folder = false;
            if(mAllApplicationList.size() > 0){
                Intent intent = new Intent(CALDALIN_APPLIST_FINISHED);
                // The list object itself goes into the extra; CopyOnWriteArrayList implements
                // Serializable, which this cast relies on.
                intent.putExtra("list", (Serializable)mAllApplicationList);
                sendBroadcast(intent);
                for(EasyPush.ApplicationItem item:mAllApplicationList){
                    if(pkgs.contains(item.getPackageName())){
                        bNeedUpdate_from_folder = true;
                        break;
                    }
                }
            }

            if(bNeedUpdate_from_folder){
                return true;
            }else{
                // This call only starts the fetch thread and returns, so the check below reads the
                // list as it stands at that moment rather than waiting for the fetched result.
                getEasyLatestApplicationList(this, "http://www.recommend-host.example/recommanded/recommand_app_list.php", to_pkg);
                if(mAllApplicationList.size() > 0){
                    boolean ret = false;
                    for(EasyPush.ApplicationItem item:mAllApplicationList){
                        if(pkgs.contains(item.getPackageName())){
                            ret = true;
                            break;
                        }
                    }
                    return ret;
                }
            }

            // Reached when the list is still empty after the fetch was started.
            return false;
        }
    }

	/**
	 * Starts a mainstay fetch (its URL has no "_list") and, if mainstay items are already present,
	 * tries to show the first one's title in a dialog.
	 */
	public void updateMainStay(){
        Log.e(TAG, "enter into updateMainStay------");
		synchronized(this){
            getEasyLatestApplicationList(this, "http://www.recommend-host.example/recommanded/recommand_app.php", null);

            if(mDisplayMainstay.size() > 0){
                // A service has no window token, so the dialog may fail to show; the bound activity
                // shows the offer when mainstay_finished arrives.
                try{
                    AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(mDisplayMainstay.get(0).getTitle())
                        .create();
                    dialog.show();
                }catch(Exception ex){
                    Log.e(TAG, "updateMainStay cannot show dialog : " + ex.toString());
                }
            }
		}
	}
	
	/**
	 * Returns at once; the request, parsing, list updates, broadcast and XML write all happen on
	 * the started thread. packagename is the caller's package to leave out of the full list and
	 * its XML; the mainstay path passes null, and equals(null) is false, so nothing is left out
	 * there.
	 */
	private void getEasyLatestApplicationList(final Context context, final String serverUrl,
                                              final String packagename){
        Log.e(TAG, "enter into getEasyLatestApplicationList : " + serverUrl + ", pkg : " + packagename);
		Thread thread = new Thread(){
			public void run(){
                Log.e(TAG, "enter into thread of getEasyLatestApplicationList");
				Looper.prepare();				
				HttpPost httpRequest = new HttpPost(serverUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The form field carries this service's own package, not packagename.
				params.add(new BasicNameValuePair("package", getPackageName()));
				boolean bGetAllApplicationList = false;
				HttpClient httpClient = new DefaultHttpClient();
				try{
					// the whole-list endpoint is recognised by "_list" in its path
					if(serverUrl.contains("_list")){
                        bGetAllApplicationList = true;
					}

					// Keeps every parsed item, the caller's package included, for the XML writers,
					// which filter on their own.
					List<EasyPush.ApplicationItem> allApplicationItem = new ArrayList<EasyPush.ApplicationItem>();
					if(bGetAllApplicationList){
						// The target list is emptied before the request, so it stays empty when
						// the request throws or returns another status.
						mAllApplicationList.clear();
					}else{
						mDisplayMainstay.clear();
					}
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// Only a 200 status goes on; any other status ends the thread with no
					// broadcast and the list left empty.
					int ret = httpClient.execute(httpRequest).getStatusLine().getStatusCode();
					if(ret == 200){
                        Log.e(TAG, "will begin to get items");
						allApplicationItem.clear();
						// The body is read from a second execute of the same request.
						HttpResponse httpResponse = httpClient.execute(httpRequest);
						StringBuilder strBuilder = new StringBuilder();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
								httpResponse.getEntity().getContent()));
						String line = bufferedReader.readLine();
						while (line != null) {
							strBuilder.append(line);
							line = bufferedReader.readLine();
						}
						bufferedReader.close();
							
						JSONObject jsonObject = new JSONObject(strBuilder.toString());

						// Expects a top-level "packages" array whose objects carry title, price,
						// rating, packageName, publisher, version and icon; a missing key throws
						// into the catch below, and items added before it stay in the list.
						JSONArray jsarray = jsonObject.getJSONArray("packages");
						for (int i = 0; i < jsarray.length(); i++) {
							JSONObject object = jsarray.getJSONObject(i);
							EasyPush.ApplicationItem item = new EasyPush.ApplicationItem();
							// The icon URL is the server URL up to and including its last slash
							// plus the icon field, e.g. a server URL ending in /dir/list.php with
							// icon a.png gives /dir/a.png on the same host.
							item.setValue(object.getString("title"), object.getString("price"),
									object.getString("rating"), object.getString("packageName"),
									object.getString("packageName"), object.getString("publisher"),
									object.getString("version"),
									serverUrl.substring(0, serverUrl.lastIndexOf("/") + 1) + object.getString("icon"), null);
                            Log.e(TAG, "title : " + item.getTitle());
							allApplicationItem.add(item);
							
							if(bGetAllApplicationList){
                                // Only the full list drops the caller's own package; the mainstay
                                // list keeps every item.
                                if(!item.getPackageName().equals(packagename)){
                                    mAllApplicationList.add(item);
                                }								
							}else{
								mDisplayMainstay.add(item);
							}
						}

						if(bGetAllApplicationList){                         
                            Intent intent = new Intent(CALDALIN_APPLIST_FINISHED);
                            intent.putExtra("list", (Serializable)mAllApplicationList);
                            context.sendBroadcast(intent);
								
                            // The XML copy is written only while external storage is mounted; the
                            // broadcast above goes out either way.
                            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                writeToAllApplicationsXml(allApplicationItem, packagename);
                            }							
						}else{
                            Intent intent = new Intent(CALDALIN_MAINSTAY_FINISHED);
                            intent.putExtra("list", (Serializable)mDisplayMainstay);
                            context.sendBroadcast(intent);
								
                            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                boolean ret_write = writeToMainstayXml(allApplicationItem, packagename);
                                Log.e(TAG, ""+ret_write);
                            }		
						}												
					}					
				}catch(Exception ex){
                    Log.e(TAG, "EasyPushService Exception : " + ex.toString());
                    // On any failure listeners still get the matching finished broadcast, carrying
                    // whatever the list holds: empty, or the items parsed before the error.
                    Intent intent = new Intent(bGetAllApplicationList ? CALDALIN_APPLIST_FINISHED : CALDALIN_MAINSTAY_FINISHED);
                    intent.putExtra("list", (Serializable)(bGetAllApplicationList ? mAllApplicationList : mDisplayMainstay));
                    context.sendBroadcast(intent);
				}finally{
					// Releases the client's connections on every path, failures included.
					httpClient.getConnectionManager().shutdown();
				}				
			}			
		};
		
		thread.start();
	}
	
	/**
	 * Writes the full list as a recommends document of application elements to the app-list file
	 * in the common folder, skipping packagename; returns false if the folder check fails, the
	 * file cannot be created or any write step throws.
	 */
	private boolean writeToAllApplicationsXml(List<EasyPush.ApplicationItem> itemList, String packagename){
		if(!EasyPush.commonFolderAvailable()){
			return false;
		}
		
		File allapplication_file = new File(Environment.getExternalStorageDirectory() + 
				"/" + CALDALIN_COMMON_FOLDER + "/" +
				CALDALIN_APP_LIST);
		
		if(!allapplication_file.exists() || !allapplication_file.isFile()){
			try{
				if(!allapplication_file.createNewFile()){
					return false;
				}
			}catch(IOException ex){
				return false;
			}
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		OutputStream os = null;
		
		try{			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);		
			serializer.startTag(null, "recommends");
			
			for(EasyPush.ApplicationItem item:itemList){
                if(!item.getPackageName().equals(packagename)){
                    serializer.startTag(null, "application");
                    serializer.attribute(null, "title", item.getTitle());
                    serializer.attribute(null, "price", item.getPrice());
                    serializer.attribute(null, "packagename", item.getPackageName());
                    serializer.attribute(null, "classname", item.getClassName());
                    serializer.attribute(null, "publisher", item.getPublisher());
                    serializer.attribute(null, "version", item.getVersion());
                    serializer.attribute(null, "iconurl", item.getIconUrl());
                    serializer.endTag(null, "application");
                }				
			}			
			
			serializer.endTag(null, "recommends");
			serializer.endDocument();	
			// Opening the stream truncates the file, and that happens only after the whole
			// document was built in the StringWriter, so a serializer failure leaves the previous
			// contents in place.
			os = new FileOutputStream(allapplication_file);		
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(writer.toString());
			
			osw.flush();
			osw.close();	
			
			os.flush();
			os.close();
			
		}catch(Exception ex){
			ex.printStackTrace();			
			if(os != null){
				try{ os.close(); }catch(IOException e){}
			}
			return false;
		}
		
		return true;
	}
	/**
	 * Same steps as writeToAllApplicationsXml, but writes a mainstay document whose application
	 * elements carry only the title, the package name, a description that repeats the title, and a
	 * fixed timestamp of -1.
	 */
	private boolean writeToMainstayXml(List<EasyPush.ApplicationItem> itemList, String packagename){
        Log.e(TAG, "enter into writeToMainstayXml");
		if(!EasyPush.commonFolderAvailable()){
			return false;
		}

        File mainstay_file = new File(Environment.getExternalStorageDirectory() +
                    "/" + CALDALIN_COMMON_FOLDER + "/" +
                    CALDALIN_MAINSTAY_FILE);
        Log.e(TAG, "mainstay file : " + mainstay_file.getPath() + ", absolute path : " + mainstay_file.getAbsolutePath());
        if(!mainstay_file.exists() || !mainstay_file.isFile()){
            try{
                if(!mainstay_file.createNewFile()){
                    return false;
                }
            }catch(Exception ex){
                Log.e(TAG, "writeToMainstayXml create new file : " + ex.toString());
                return false;
            }
        }

        XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
        
		boolean bRet = true;
		OutputStream os = null;
		try{			
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "mainstay");
            for(EasyPush.ApplicationItem item:itemList){
                if(!item.getPackageName().equals(packagename)){
                    serializer.startTag(null, "application");
                    serializer.attribute(null, "title", item.getTitle());
                    serializer.attribute(null, "packagename", item.getPackageName());
                    serializer.attribute(null, "discription", item.getTitle());
                    serializer.attribute(null, "timestamp", String.valueOf(-1));
                    serializer.endTag(null, "application");
                }               
            }           
            serializer.endTag(null, "mainstay");
            serializer.endDocument();
            os = new FileOutputStream(mainstay_file);      
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(writer.toString());

            if(osw != null){
                osw.flush();
                osw.close();
            }

            if(os != null){
                os.close();
            }
		}catch(Exception ex){
            Log.e(TAG, "writeToMainstayXml : " + ex.toString());
			bRet = false;			
			ex.printStackTrace();			
			if(os != null){
				try{ os.close(); }catch(IOException e){}
			}
			return false;
		}
		
		return bRet;
	}
	
    /**
     * Shows the recommendation dialog only when needDisplayDialog finds no mainstay file; the OK
     * button opens a fixed web address through ACTION_VIEW. The returned string is always empty.
     */
    public String getUpdateForPackage(String curPackageName){
        synchronized(this){
            String format_string = "";
            if(needDisplayDialog()){
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Recommends")
                    .setMessage("There is new application for you, do you want to have a try?")
                    .setPositiveButton(android.R.string.ok,
                                       new android.content.DialogInterface.OnClickListener(){

                                               public void onClick(DialogInterface dialog, int which) {
                                                   Intent intent = new Intent(Intent.ACTION_VIEW);
                                                   intent.setData(Uri.parse("http://play.google.com/"));
                                                   startActivity(intent);
                                               }                               		   
                                       })
                    
                    .setNegativeButton(android.R.string.cancel,
                                       new android.content.DialogInterface.OnClickListener(){

                                               public void onClick(DialogInterface arg0, int arg1) {
                                               }                               		                                	           		      		   
                                       })
                    .create();
                dialog.show();                

            }
            return format_string;
        }
    }
    
    /**
     * True when the mainstay XML file is absent, so the file written by writeToMainstayXml is what
     * stops the dialog in getUpdateForPackage.
     */
    private boolean needDisplayDialog(){
        boolean ret = true;
        File mainstay = new File(Environment.getExternalStorageDirectory() +
                                 "/" + CALDALIN_COMMON_FOLDER + "/" +
                                 CALDALIN_MAINSTAY_FILE);
        if(mainstay.exists() && mainstay.isFile()){
            ret = false;
        }else{
            synchronized(this){
                Thread thread = new Thread(){
                        public void run(){
                        
                        }                        
                    };
                
                thread.start();
            }            
        }
        
        return ret;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * Binder stub that forwards the two IEasyPushService calls to the service, holding it through
     * a WeakReference so the stub alone does not keep the service reachable. checkUpdate drops the
     * boolean result, so remote callers learn the outcome only from the broadcasts.
     */
    static class ServiceStub extends IEasyPushService.Stub{

        WeakReference<EasyPushService> mService;
        ServiceStub (EasyPushService service){
            mService = new WeakReference<EasyPushService>(service);
        }

        @Override
            public void checkUpdate(String to_pkg, String pkgs) throws RemoteException {
            mService.get().checkApplistUpdate(to_pkg, pkgs);
        }

        @Override
            public void updateMainStay() throws RemoteException {
            mService.get().updateMainStay();            
        }
    }

	/**
	 * Built once in the field initializer with this, so every onBind returns the same stub.
	 */
	private final IBinder mBinder = new ServiceStub(this);	
	
	/**
	 * Opens a GET to folderName with a 5-second connect timeout and returns the response stream on
	 * status 200, or null otherwise.
	 */
	private InputStream getImageViewInputStream(String folderName, String icon_url) throws IOException{
		InputStream ret = null;
		URL url = new URL(folderName);
		if(url != null){
			HttpURLConnection httpURLConnection =
				(HttpURLConnection)url.openConnection();
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setRequestMethod("GET");
			
			ret = httpURLConnection.getResponseCode() == 200?
				httpURLConnection.getInputStream():null;			
		}
		return ret;
	}
	
	private Drawable getImageDrawable(String iconname, String icon_url){
		Drawable drawable = null;
		
		boolean isStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		// An icon already stored on external storage as icons/<iconname>.png is loaded from there
		// and returned without any network access.
		if(isStorageMounted){
			File file = new File(Environment.getExternalStorageDirectory() + 
					"/icons/" + 
					iconname + ".png");
			if(file.exists()){
				drawable = Drawable.createFromPath(file.getPath()); 
				return drawable;
			}
		}
		
		try{
			URL url = new URL(icon_url);
			if(url != null){
				HttpURLConnection httpURLConnection =
					(HttpURLConnection)url.openConnection();
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setRequestMethod("GET");
				
				InputStream is = httpURLConnection.getResponseCode() == 200?
					httpURLConnection.getInputStream():null;
					
			}
			
			if(isStorageMounted){
				File rootFile = new File(Environment.getExternalStorageDirectory() +
						"/" + CALDALIN_COMMON_FOLDER + "/" + CALDALIN_APP_ICONS);
				if(rootFile.exists() && rootFile.isDirectory()){
					
				}
			}
		}catch(Exception ex){
			
		}
		
		return drawable;
	}
}
