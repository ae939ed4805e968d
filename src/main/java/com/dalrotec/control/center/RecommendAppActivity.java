/*
 * Shows only the recommended apps that are not installed yet. Results from either the cached list
 * or the broadcast pass through the same receiver code. That code filters them into one list,
 * which the adapter displays and the click handler indexes. Tapping a row opens that app's store
 * page.
 */
package com.dalrotec.control.center;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalin.ezsdk.push.EasyConstants;
import com.caldalin.ezsdk.push.EasyPush;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows recommended apps that are not installed yet. It binds to the EasyPush service on create
 * and requests the latest list once connected. The list fills in when the "applist_finished"
 * broadcast arrives, or at once from a list cached today.
 */
public class RecommendAppActivity extends ListActivity implements EasyConstants {
    private static final String TAG = "RecommendAppActivity";

    ProgressDialog mLoadingDlg;
    Button mBackButton;
    
    /**
     * Holds the one list shared by the receiver, which clears and refills it in place, and by the
     * adapter and onListItemClick. Because all three use the same list, a row position always
     * indexes the item it displays.
     */
    List<EasyPush.ApplicationItem> mApplicationList = new ArrayList<EasyPush.ApplicationItem>();
    ApplicationListAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.application_list);
        
        mToken = EasyPush.bindToService(this, connection);
        mBackButton = (Button) findViewById(R.id.recommend_activity_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mLoadingDlg = new ProgressDialog(this);
        mLoadingDlg.setMessage(getText(R.string.recommend_loading));
        mLoadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // show() can throw when the window cannot be shown. A failure is only logged, and the list
        // still loads without a spinner.
        try {
            mLoadingDlg.show();
        } catch (Exception e) {
            Log.e(TAG, "show progress dialog failed");
        }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(CALDALIN_APPLIST_FINISHED);
        registerReceiver(mReceiver, filter);
    }
    
    EasyPush.ServiceToken mToken;
    /**
     * Closes the spinner, unbinds and unregisters what onCreate set up. The calls rely on onCreate
     * having completed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLoadingDlg.dismiss();
        EasyPush.unbindFromService(mToken);
        unregisterReceiver(mReceiver);
    }
    
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(CALDALIN_APPLIST_FINISHED)) {
                // The spinner closes as soon as any list arrives, even if filtering leaves it
                // empty.
                mLoadingDlg.dismiss();
                List<EasyPush.ApplicationItem> list = (List<EasyPush.ApplicationItem>) intent.getSerializableExtra("list");
                mApplicationList.clear();
                for (EasyPush.ApplicationItem item : list) {
                    // keep only apps that are not installed yet
                    Intent checkIntent = new Intent().setPackage(item.getPackageName());
                    List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(checkIntent, PackageManager.GET_INTENT_FILTERS);
                    // Same not-installed test as the main screen: no activity resolves for an
                    // intent limited to the package.
                    if (resolveInfo == null || resolveInfo.size() <= 0) {
                        mApplicationList.add(item);
                    }
                }
                // Each broadcast builds a new adapter around the same list, so the view is rebuilt
                // from the refreshed contents.
                mAdapter = new ApplicationListAdapter(mApplicationList);
                getListView().setAdapter(mAdapter);
            } else if (action.equals(CALDALIN_MAINSTAY_FINISHED)) {
                mLoadingDlg.dismiss();
			}
        }
    };

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // A list cached today comes back at once and fills the screen as the broadcast would.
            List<EasyPush.ApplicationItem> list = EasyPush.getLatestApplications(RecommendAppActivity.this, getPackageName(), null);
            if (!list.isEmpty()) {
                // Replays the cached list through the receiver so filtering and display follow one
                // path. The Serializable cast throws at runtime if the returned list is not
                // serializable.
                mReceiver.onReceive(RecommendAppActivity.this, new Intent(CALDALIN_APPLIST_FINISHED).putExtra("list", (Serializable) list));
            }
        }
    };
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into mApplicationList because the adapter wraps that same
        // list.
        EasyPush.ApplicationItem item = mApplicationList.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + item.getPackageName()));
		startActivity(intent);
    }

    class ApplicationListAdapter extends BaseAdapter {
        
        private List<EasyPush.ApplicationItem> mList;

        public ApplicationListAdapter(List<EasyPush.ApplicationItem> list) {
            super();
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. Nothing here reads the id, since clicks look items up by
            // position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call rather than reusing convertView. The default
            // icon is shown first, then the loader fetches the remote icon for this title and URL
            // into the same ImageView.
            convertView = getLayoutInflater().inflate(R.layout.application_item, null);
            EasyPush.ApplicationItem item = (EasyPush.ApplicationItem) getItem(position);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.recommend_app_default);
            iconView.setImageBitmap(iconBitmap);
            AsyncImageLoader.getInstance().loadDrawable(item.getTitle(), item.getIconUrl(), iconView);
            TextView tv = (TextView) convertView.findViewById(R.id.application_name);
            tv.setText(item.getTitle());
            tv = (TextView) convertView.findViewById(R.id.dev_name);
            tv.setText(item.getPublisher());
            return convertView;
        }
    }
}
