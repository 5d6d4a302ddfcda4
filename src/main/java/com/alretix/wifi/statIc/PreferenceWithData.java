package com.alretix.wifi.statIc;

import android.content.Context;
import android.preference.Preference;

/**
 * Extend Preference so that auxiliary data could be 
 * stored in it.
 */
public class PreferenceWithData extends Preference {
	
	/**
	 * For AP entries, IPConfiguration stores the database row id here as a Long.
	 */
	private Object mData;
	
	public PreferenceWithData(Context context) {
		super(context);
	}



	public Object getData() {
		return mData;
	}
	
	public void setData(Object data) {
		mData = data;
	}

}
