/*
 * Serves as the app's settings home screen for the control-center service. A toggle starts or
 * stops ControlsService, saves the choice, and enables or greys out the rows that configure that
 * service. The other rows open sub-settings screens with a slide animation or pass the click to
 * SpreadOperation helpers. Ad views are shown or hidden by the pro-key flag and the device locale.
 * The screen also binds to EasyPush to run an update check, and listens for a broadcast that may
 * show one app recommendation dialog.
 */
package com.dalrotec.control.center;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldalin.ezsdk.push.EasyConstants;
import com.caldalin.ezsdk.push.EasyPush;
import com.sweet.rangermob.RangerNew;
import com.dalrotec.control.center.service.ControlsService;
import com.dalrotec.control.center.settings.ControlPanelSettings;
import com.dalrotec.control.center.settings.MusicPlayerSettings;
import com.dalrotec.control.center.settings.PluginConfigSettings;
import com.dalrotec.control.center.settings.ShortcutAppSettings;
import com.dalrotec.control.center.settings.ShortcutToggleSettings;
import com.dalrotec.control.center.settings.ThemeManagerSettings;
import com.dalrotec.control.center.settings.UserManualSettings;
import com.dalrotec.control.center.spread.SpreadOperation;
import com.dalrotec.control.center.utils.HiUtil;
import com.dalrotec.control.center.widget.HiCtrlSettingsItemView;
import com.dalrotec.control.center.widget.HiCtrlSettingsToggleItemView;

import java.util.List;

public class MyActivity extends Activity implements EasyConstants, View.OnClickListener{
	private static final String TAG = "pop";
	HiCtrlSettingsItemView mActionRmAD;
	HiCtrlSettingsItemView mActionShare;
	HiCtrlSettingsItemView mActionSupport;
	HiCtrlSettingsItemView mControlPanelSettings;
	HiCtrlSettingsItemView mShortcutToggleSettings;
	HiCtrlSettingsItemView mShortcutAppSettings;
	HiCtrlSettingsItemView mThemeManagerSettings;
	HiCtrlSettingsItemView mPluginFuncSettings;
	HiCtrlSettingsItemView mQandA;
    HiCtrlSettingsItemView mMusicCtrlSettings;
    HiCtrlSettingsItemView mUserManualSettings;
    HiCtrlSettingsToggleItemView mControlCenter;
    ImageView mActionMoreAPPS;
	Button mFinish;
	EasyPush.ServiceToken mToken;
	LinearLayout mAdLayout;
    LinearLayout mAdLayout2;
    SharedPreferences mSettings;
    
    /**
     * Starting and stopping uses the same explicit intent, so the toggle state maps directly onto
     * ControlsService. The saved flag and the row enablement follow the new state at once.
     * commit() writes synchronously and its boolean result is ignored.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			if (isChecked){
				startService(new Intent(MyActivity.this, ControlsService.class));
			}else{
				stopService(new Intent(MyActivity.this, ControlsService.class));
			}
			mSettings.edit().putBoolean("settings_boot_enabled", isChecked).commit();
			setItemViewEnabled(isChecked);
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        RangerNew.start(this);
		
        checkOldVersion();
        HiUtil.showUpdatedVersionSummary(this);
               
        setContentView(R.layout.hi_ctrl_settings);
        
        // The key "settings_boot_enabled" is read further down with a default of false, so a fresh
        // install shows the toggle off.
        mSettings = getSharedPreferences("control_center_settings", Context.MODE_PRIVATE);
        mControlCenter = (HiCtrlSettingsToggleItemView) findViewById(R.id.controls_center);        
		mControlCenter.setLeftText(getResources().getString(R.string.title_controls_center));
		mControlCenter.setToggleListener(listener);
        
		mFinish = (Button)findViewById(R.id.controls_center_back);
		mFinish.setOnClickListener(this);
		mThemeManagerSettings = (HiCtrlSettingsItemView)findViewById(R.id.settingsThemeManager);        
		mThemeManagerSettings.setLeftText(getResources().getString(R.string.title_theme_manger));
		mThemeManagerSettings.setOnClickListener(this);
		
		mControlPanelSettings = (HiCtrlSettingsItemView)findViewById(R.id.ctrl_panel_settings);        
		mControlPanelSettings.setLeftText(getResources().getString(R.string.ctrl_panel_settings));
		mControlPanelSettings.setOnClickListener(this);
		
		mShortcutToggleSettings = (HiCtrlSettingsItemView)findViewById(R.id.shortcut_toggles_config);        
		mShortcutToggleSettings.setLeftText(getResources().getString(R.string.shortcut_toggles));
		mShortcutToggleSettings.setOnClickListener(this);
		
		mShortcutAppSettings = (HiCtrlSettingsItemView)findViewById(R.id.shortcut_app_config);        
		mShortcutAppSettings.setLeftText(getResources().getString(R.string.shortcut_apps));
		mShortcutAppSettings.setOnClickListener(this);
		
		mPluginFuncSettings = (HiCtrlSettingsItemView)findViewById(R.id.function_config);
	    mPluginFuncSettings.setLeftText(getResources().getString(R.string.function_config));
	    mPluginFuncSettings.setOnClickListener(this);
	    		
		mMusicCtrlSettings = (HiCtrlSettingsItemView)findViewById(R.id.music_control_cfg);
		mMusicCtrlSettings.setLeftText(getResources().getString(R.string.music_control));
		mMusicCtrlSettings.setOnClickListener(this);
				
		mUserManualSettings = (HiCtrlSettingsItemView)findViewById(R.id.action_user_manual);
		mUserManualSettings.setLeftText(getResources().getString(R.string.user_manual));
		mUserManualSettings.setOnClickListener(this);
		
		mActionSupport = (HiCtrlSettingsItemView)findViewById(R.id.actionSupport);        
		mActionSupport.setLeftText(getResources().getString(R.string.action_support));
		mActionSupport.setOnClickListener(this);
		
		mActionShare = (HiCtrlSettingsItemView)findViewById(R.id.actionShare);        
		mActionShare.setLeftText(getResources().getString(R.string.action_share));
		mActionShare.setOnClickListener(this);
		
		mQandA = (HiCtrlSettingsItemView)findViewById(R.id.qanda);        
		mQandA.setLeftText(getResources().getString(R.string.action_qanda));
		mQandA.setOnClickListener(this);		
		
		mAdLayout = (LinearLayout)findViewById(R.id.ad_layout);
		mActionRmAD = (HiCtrlSettingsItemView)findViewById(R.id.actionRmAD);        
		mActionRmAD.setLeftText(getResources().getString(R.string.action_rmad));
		mActionRmAD.setLeftTextColor(getResources().getColor(R.color.flat_blue));
		mActionRmAD.setRightImg(R.drawable.hi_ctrl_forward_indicator_blue);		
		mActionRmAD.setOnClickListener(this);
        
        mAdLayout2 = (LinearLayout)findViewById(R.id.ad_layout_2);
        // Three cases: the pro key hides every ad view. Otherwise a locale whose country is "CN"
        // shows only the second ad layout and hides the remove-ads row. Any other country shows
        // the first ad layout together with the remove-ads row.
        if (ControlsApplication.IS_PRO_KEY_INSTALLED){
        	mAdLayout2.setVisibility(View.GONE);
			mActionRmAD.setVisibility(View.GONE);
			mAdLayout.setVisibility(View.GONE);			
		}else{
			// The country comes from the configuration locale, so a device set to zh_CN takes the
			// first branch and one set to en_US takes the second.
			if (getResources().getConfiguration().locale.getCountry().equals("CN")){
				mAdLayout2.setVisibility(View.VISIBLE);
				mActionRmAD.setVisibility(View.GONE);
				mAdLayout.setVisibility(View.GONE);	
			}else{
				mAdLayout2.setVisibility(View.GONE);	
				mAdLayout.setVisibility(View.VISIBLE);
				mActionRmAD.setVisibility(View.VISIBLE);
			}			
		}        
        mActionMoreAPPS = (ImageView)findViewById(R.id.actionMoreAPPS);
        mActionMoreAPPS.setOnClickListener(this);
        // The more-apps button follows the same pro-key rule as the ad views, with no locale
        // split.
        if (ControlsApplication.IS_PRO_KEY_INSTALLED){
			mActionMoreAPPS.setVisibility(View.GONE);
		}else{
			mActionMoreAPPS.setVisibility(View.VISIBLE);
		}    
        // Row enablement follows whether the service is actually running right now. The toggle on
        // the next line follows the saved flag instead.
        setItemViewEnabled(isServiceRunning());
        mControlCenter.setToggleState(mSettings.getBoolean("settings_boot_enabled", false));
        // The token is kept so onDestroy can unbind. The update check runs from the connection
        // callback, not here, because it waits for the bind to complete.
        mToken = EasyPush.bindToService(this, connection);
        // Registered for the mainstay-finished action only. It is paired with the
        // unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(CALDALIN_MAINSTAY_FINISHED));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ctrl_panel_settings:
			startActivity(new Intent(this, ControlPanelSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.settingsThemeManager:
			startActivity(new Intent(this, ThemeManagerSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.shortcut_toggles_config:
			startActivity(new Intent(this, ShortcutToggleSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.shortcut_app_config:
			startActivity(new Intent(this, ShortcutAppSettings.class));			
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.music_control_cfg:
			startActivity(new Intent(this, MusicPlayerSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;			
		case R.id.function_config:
			startActivity(new Intent(this, PluginConfigSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.action_user_manual:
			startActivity(new Intent(this, UserManualSettings.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.qanda:			
			SpreadOperation.handleQandA(this);
			break;
		case R.id.actionSupport:
			SpreadOperation.handleSupport(this);	
			break;
		case R.id.actionShare:
			SpreadOperation.handleShare(this);
			break;
		case R.id.controls_center_back:
			finish();
			break;
		case R.id.actionMoreAPPS:
			SpreadOperation.handleMoreAPPS(this);
			break;
		case R.id.actionRmAD:
			SpreadOperation.handleRmAD(this);
			break;
		}
	}
	
	/**
	 * Covers only the six rows that configure the service. Support, share, Q&A and the user manual
	 * stay usable while the service is off.
	 */
	private void setItemViewEnabled(boolean enabled){
		mThemeManagerSettings.setViewEnable(this, enabled);
		mControlPanelSettings.setViewEnable(this, enabled);
		mShortcutToggleSettings.setViewEnable(this, enabled);
		mShortcutAppSettings.setViewEnable(this, enabled);
		mPluginFuncSettings.setViewEnable(this, enabled);
		mMusicCtrlSettings.setViewEnable(this, enabled);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EasyPush.unbindFromService(mToken);
		unregisterReceiver(mReceiver);
	}

	ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			EasyPush.checkUpdate(MyActivity.this, getPackageName(), EasyPush.getInstalledPackageListForApp(MyActivity.this));
		}
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(CALDALIN_MAINSTAY_FINISHED)) {
				if (EasyPush.needToDisplayMainstayDialog(MyActivity.this)) {
					// The "list" extra must be present, because a null list makes the for-each
					// loop throw.
					List<EasyPush.ApplicationItem> list = (List<EasyPush.ApplicationItem>) intent.getSerializableExtra("list");
					for (EasyPush.ApplicationItem item : list) {
						// only recommend the first app that is not installed yet
						Intent checkIntent = new Intent().setPackage(item.getPackageName());
						// A package counts as not installed when no activity resolves for an
						// intent restricted to that package.
						List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(checkIntent, PackageManager.GET_INTENT_FILTERS);
						if (resolveInfo == null || resolveInfo.size() < 1) {
							String message = getString(R.string.recommend_mainstay_info);
							// Copied into a local so the OK handler can build the store link after
							// this loop iteration ends.
							String pkgname = item.getPackageName();
							new AlertDialog.Builder(MyActivity.this).setMessage(String.format(message, item.getTitle())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {											
											Intent launchIntent = new Intent(Intent.ACTION_VIEW);
											// ACTION_VIEW on a store details URL keyed by package
											// id lets whichever app handles that link open the
											// page.
											launchIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + pkgname));
											startActivity(launchIntent);
										}
									}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
							// Records that the dialog was shown. The return then ends the loop, so
							// at most one dialog appears per broadcast.
							EasyPush.saveDisplayMainstayDialogInfo(MyActivity.this);
							return;
						}
					}
				}
			} else if (action.equals(CALDALIN_APPLIST_FINISHED)) {
				
			}
		}
	};
	
	/**
	 * Scans every running service and matches by fully qualified class name. It returns false when
	 * none match, including when the list is empty.
	 */
	boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ControlsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	private void checkOldVersion(){
    }
}
