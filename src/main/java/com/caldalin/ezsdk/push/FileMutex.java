/*
 * Single-holder lock for the whole process, keyed by requester name and obtained through
 * getInstance. A hold lapses after a fixed age, after which a new requester is granted it.
 */
package com.caldalin.ezsdk.push;

import android.content.Context;

import java.util.ArrayList;

public class FileMutex {
	private static FileMutex mInstance = null;
	private ArrayList<String> mRequestingList = new ArrayList<String>();
	private String mHolder = null;
	private long mHoldBeginning = -1;
	
	private FileMutex(){
		
	}
	
	public static FileMutex getInstance(){
		if(mInstance == null){
			mInstance = new FileMutex();
		}
		
		return mInstance;
	}
	
	/**
	 * Granting a new hold discards the names queued while the previous one was held.
	 */
	public boolean requestMutex(final Context context, String requesting){
		boolean ret = false;
		// a hold expires after 30 minutes
		if(mHolder == null ||
				mHoldBeginning < 0 ||
				System.currentTimeMillis() - mHoldBeginning > 1800000L){
			mHolder = requesting;
			mHoldBeginning = System.currentTimeMillis();
			mRequestingList.clear();
			
			ret = true;
		}else{
			mRequestingList.add(requesting);
		}
		
		return ret;
	}
	
	/**
	 * Clears the hold whatever name is passed.
	 */
	public void relaseMutex(String holder){
		mHolder = null;
		mHoldBeginning = -1;
	}
}
