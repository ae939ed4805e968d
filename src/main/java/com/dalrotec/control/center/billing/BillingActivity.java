/*
 * Sells one non-consumable upgrade through Google Play in-app billing, using the IabHelper
 * wrapper, and shows whether the user owns it. onCreate loads a cached ownership flag from
 * SharedPreferences and draws a first state from it. If a network is present, it then sets up the
 * helper, queries the inventory and redraws. A buy tap starts the purchase flow, whose result
 * comes back through onActivityResult into the helper and then into mPurchaseFinishedListener,
 * which redraws and saves the flag. Every screen state goes through updateUi, keyed by a response
 * code: Play's own codes or the local 99xx codes.
 */
package com.dalrotec.control.center.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotec.control.center.ControlsApplication;
import com.dalrotec.control.center.R;
import com.dalrotec.control.center.billing.util.IabHelper;
import com.dalrotec.control.center.billing.util.IabResult;
import com.dalrotec.control.center.billing.util.Inventory;
import com.dalrotec.control.center.billing.util.Purchase;
import com.dalrotec.control.center.billing.util.SkuDetails;

/**
 * 
 * 代码主要由四部分组成，先进行初始化操作，包括对应用程序的内购查询，对 IabHelper 的初始化。
 * 然后对内购购买成功或者失败的监听
 * 购买流程的启动，从监听 mBuyListener 可以发现，当用户点击了按钮后，启动购买流程，然后去 google play 支付。
 * 当支付结束后，会再次进入到 当前的 Activity 
 * 并且在 onActivityResult 方法中，继续处理内购的支付情况，如果用户最终支付成功，就将相关记录下来，否则还是保持原样。
 *
 */
public class BillingActivity extends Activity implements View.OnClickListener{
	
	// SKU for our product: the premium upgrade (non-consumable)
	static final String SKU_PREMIUM = "control.center.pro.key";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	private TextView mProductName;
	private Button mActionButton;
	private Button mHeaderLeftBtn;
	private ViewGroup mBillingProIntroLl;
	
	
	/**
	 * Created in onCreate and disposed in onDestroy; every billing call goes through it, and the
	 * inventory query is only issued after setup reports success.
	 */
	IabHelper mHelper;

	static final String TAG = "pop";
	
	/**
	 * Cached ownership flag: 0 means not owned, 1 means owned. It is read by loadData and written
	 * only as 1, after a successful purchase or an "already owned" failure.
	 */
	int mTank = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_activity);
		
		// Must run before the mTank check below. The view lookups must also precede any updateUi
		// call, since updateUi dereferences those fields.
		loadData();
		
		mProductName = (TextView) this.findViewById(R.id.product_name_tv);
		mActionButton = (Button) this.findViewById(R.id.product_buy_btn);
		mActionButton.setOnClickListener(this);
		
		mHeaderLeftBtn = (Button) this.findViewById(R.id.header_left_btn);
		mHeaderLeftBtn.setOnClickListener(this);
		
		TextView headTitle = (TextView) this.findViewById(R.id.header_title);
		headTitle.setText(R.string.action_rmad);
		
		mBillingProIntroLl = (ViewGroup) this.findViewById(R.id.billing_pro_intro_ll);

		// The cached flag picks the first screen, so an earlier buyer sees the owned state before
		// any billing call. For example, mTank 1 gives 9900, which shows the confirm button.
		if(0 == mTank){
			updateUi(new IabResult(9901,null));
		}else{
			updateUi(new IabResult(9900,null));
		}
		
		String base64EncodedPublicKey = this.getString(R.string.billing_public_key);

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		
		
		// Without a network, setup is skipped entirely and the no-network state replaces the
		// cached one, even for a stored owner.
		if (!isNetworkAvailable(this)) {
			updateUi(new IabResult(9903,null));
		}else{
			// mSetupDone keeps startSetup from being issued on a helper that has already finished
			// setup.
			if (mHelper != null && !mHelper.mSetupDone){
				startStartup();
			}
		
		}
		
	}
	
	private void startStartup(){
		Log.d(TAG, "Starting setup.");
		
		// The dialog cannot be cancelled by the user, so each callback dismisses it before doing
		// anything else.
		showProgress(null,"Starting setup...");
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
	
				if(null != mProgress){
					mProgress.dismiss();
				}
	
				// On setup failure, the result's own code drives updateUi and the inventory is
				// never queried.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					updateUi(result);
					complain("Problem setting up in-app billing: " + result);
					return;
				}else{

					Log.d(TAG, "Setup successful. Querying inventory.");
					showProgress(null,"Querying inventory...");
					
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	
	/**
	 * Relaunches this package's launcher entry so the app starts over with the pro flag already
	 * set.
	 */
	protected void restartApp(){
		Intent i = getBaseContext().getPackageManager()
		.getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			
			// Dismisses the "Querying inventory" dialog opened after setup.
			if(null != mProgress){
				mProgress.dismiss();
			}

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				
				updateUi(result);
				
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			// premiumPurchase and sd are only logged and play no part in the decision below.
			SkuDetails sd = inventory.getSkuDetails(SKU_PREMIUM);
			Log.d(TAG, "---------------------------------premiumPurchase:"+premiumPurchase);
			Log.d(TAG, "---------------------------------sd:"+sd);
			Log.d(TAG, "---------------------------------inventory:"+inventory);
			
			// The owned or not-owned state depends only on whether the inventory holds anything.
			// mTank is not written here, so the stored flag keeps its previous value.
			if(inventory.isEmpty()){
				updateUi(new IabResult(9901,null));
			}else{
				updateUi(new IabResult(9900,null));
			}
			
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	
	/**
	 * 
	 * mPurchaseFinishedListener：
	 * 这个函数是响应用户购买之后，返回的结果
	 * 如果成功，我会将购买成功的情况显示在页面上，并且存储在本地的数据中。
	 */
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				updateUi(result);
				
				// 7: item already owned
				if(7 == result.getResponse()){
					// Response 7 counts as ownership. updateUi(result) above has already drawn the
					// owned state through the shared 7/9900 case.
					mTank = 1;
					saveData();
				}
				
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Draws the just-purchased state, then persists 1 so the next onCreate starts in the
			// owned state.
			updateUi(new IabResult(9902,null));
			
			mTank = 1;
			saveData();
		}
	};

	/** Verifies the developer payload of a purchase; the payload is not checked, every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			// dispose runs once here, and the field is cleared so the disposed helper is not used
			// again.
			mHelper.dispose();
		}
		mHelper = null;
	}

	// Shows the product state for the given billing response.
	// 9900: owned, 9901: not owned, 9902: just purchased, 9903: no network
	public void updateUi(IabResult result){
		Log.d(TAG, "updateUi:"+result);
		
		// The colour is reset on every call because the error cases set it to red; without this, a
		// later owned message would stay red.
		mProductName.setTextColor(Color.BLACK);
		
		// Any code not listed, such as 0, hits the default branch and leaves every view as it was.
		switch (result.getResponse()) {
		// The only state that shows the intro panel, with the button wired to start a purchase.
		case 9901:
			mProductName.setVisibility(View.GONE);
			
			mActionButton.setText(R.string.product_actionbtn_buy);
			mActionButton.setOnClickListener(mBuyListener);
			mActionButton.setVisibility(View.VISIBLE);
			
			mBillingProIntroLl.setVisibility(View.VISIBLE);
			
			break;

		// This and the following error cases hide both the button and the intro, leaving only the
		// header back button.
		case 1:
			mProductName.setText(R.string.product_billing_user_canceled);
			mProductName.setTextColor(Color.RED);
			
			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);
	
			break;
			
		case 3:
			
			mProductName.setText(R.string.product_billing_unavailable);
			mProductName.setTextColor(Color.RED);
			
			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;

		case 4:
			mProductName.setText(R.string.product_billing_item_unavailable);
			mProductName.setTextColor(Color.RED);

			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);

			break;
			
		case 5:

			mProductName.setText(R.string.product_billing_developer_error);
			mProductName.setTextColor(Color.RED);

			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
			
		// These two codes are the only error states that keep the buy button, so the user can try
		// again.
		case -1002:
		case 6:
			
			mProductName.setText(R.string.product_inventory_query_error);
			mProductName.setTextColor(Color.RED);

			mProductName.setVisibility(View.VISIBLE);
			
			mActionButton.setText(R.string.product_actionbtn_buy);
			mActionButton.setOnClickListener(mBuyListener);
			mActionButton.setVisibility(View.VISIBLE);
			
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
		
		case 8:
			mProductName.setText(R.string.product_billing_item_not_owned);
			mProductName.setTextColor(Color.RED);

			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
			
		// An already-owned failure and a confirmed owned inventory look the same; the button now
		// leads to mHadBuyListener instead of buying.
		case 7:
		case 9900:
			
			mProductName.setText(R.string.product_has_buy);
			mProductName.setVisibility(View.VISIBLE);
			
			mActionButton.setText(R.string.product_actionbtn_ok);
			mActionButton.setOnClickListener(mHadBuyListener);
			mActionButton.setVisibility(View.VISIBLE);
			
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
			
		case 9902:
			mProductName.setText(R.string.product_ok_buy);
			
			mProductName.setVisibility(View.VISIBLE);
			
			mActionButton.setText(R.string.product_actionbtn_ok);
			mActionButton.setOnClickListener(mHadBuyListener);
			mActionButton.setVisibility(View.VISIBLE);
			
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
			
		case 9903:

			mProductName.setText(R.string.product_billing_no_network);
			mProductName.setTextColor(Color.RED);

			mProductName.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.GONE);
			mBillingProIntroLl.setVisibility(View.GONE);
			
			break;
			
		default:
			break;
		}
		
	}
	
	private View.OnClickListener mBuyListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			String payload = "";
			// The result does not return here. It arrives later through onActivityResult, which
			// passes it to mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(BillingActivity.this, SKU_PREMIUM, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}
	};
	
	private View.OnClickListener mHadBuyListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// The static flag is set before the relaunch, so code reading it in the same process
			// sees pro mode.
			ControlsApplication.IS_PRO_KEY_INSTALLED = true;
			restartApp();
		}
	};
	
	/**
	 * Passing true opens the default progress dialog; false closes the one currently stored, if
	 * any.
	 */
	void setWaitScreen(boolean set) {
		if(set){
			showProgress(null,null);
		}else if (null != mProgress){
			mProgress.dismiss();
		}
	}

	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	void alert(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);

		bld.setNeutralButton("OK", listener);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	void saveData() {

		
		// The preferences file is named after the package and the key comes from a string
		// resource. loadData uses the same file and key, so both must change together.
		SharedPreferences.Editor spe = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit();
		spe.putInt(this.getString(R.string.billing_is_installed) , mTank);
		
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		spe.commit();
		Log.d(TAG, "Saved data: tank = " + String.valueOf(mTank));
	}

	void loadData() {
		SharedPreferences sp = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

		// When no value is stored, the default 0 applies, so a first run is treated as not owned.
		mTank = sp.getInt(this.getString(R.string.billing_is_installed) , 0); 
		
		Log.d(TAG, "Loaded data: tank = " + String.valueOf(mTank));
	}
	
	private ProgressDialog mProgress;
	
	private void showProgress(String title,String msg){

		// A null title or message falls back to a resource string. The dialog is indeterminate and
		// not cancellable, and mProgress keeps only the newest one, so an earlier dialog must be
		// dismissed before a new one is shown.
		mProgress = ProgressDialog.show(this, title == null ? this.getString(R.string.billing_progress_title):title, msg == null ? this.getString(R.string.billing_progress_msg):msg, true, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.product_buy_btn:
				String payload = "";
				mHelper.launchPurchaseFlow(BillingActivity.this, SKU_PREMIUM, RC_REQUEST,
						mPurchaseFinishedListener, payload);
				break;
			case R.id.header_left_btn:
				// Closes the screen without touching the billing state.
				finish();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
	    // The helper must see the result first; otherwise mPurchaseFinishedListener is never
	    // called for a purchase. Results it does not claim go to the default handling.
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	public static boolean isNetworkAvailable(Context context) {
		Log.d(TAG, "check is NetworkAvailable....");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which counts as
		// unavailable here.
		return info != null && info.isAvailable();
	}
}
