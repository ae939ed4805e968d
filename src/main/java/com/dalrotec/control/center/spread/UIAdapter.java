/*
 * Base class whose subclasses give a count, items and views by index, while the base class keeps
 * the data set observers.
 */
package com.dalrotec.control.center.spread;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of the rows that UIDialog lists: the rows, their items and the observers of their data.
 */
public abstract class UIAdapter {

	/**
	 * DataSetObservable throws IllegalArgumentException for a null or already registered observer,
	 * and it throws the same when unregistering one that was never registered.
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	public abstract int getCount();

	public abstract Object getItem(int index);

	public abstract View getView(int index, ViewGroup container);

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}
}
