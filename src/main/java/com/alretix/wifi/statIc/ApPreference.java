/*
 * A dialog preference that edits one access point's SSID and BSSID and carries an arbitrary
 * attached data object. When shown, the dialog fills its two text fields from the stored values
 * and registers the SSID field with the hosting IPConfiguration activity as its AP-added listener.
 * When it closes, that listener is cleared. If the dialog was confirmed and the change listener
 * accepts the new pair, the new values are kept.
 */
package com.alretix.wifi.statIc;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class ApPreference extends DialogPreference {

	@SuppressWarnings("unused")
	private static final String TAG = "ApPreference";
	private String mSSID;
	private String mBSSID;
	private Object mData;

	private IPConfiguration mActivity;

	private View mDialogView;

	private WifiSSIDAutoCompleteTextView mSSIDEditText;

	private AutoCompleteTextView mBSSIDEditText;

	
	/**
	 * mActivity is set only when the preference's context is an IPConfiguration instance;
	 * otherwise it stays null.
	 */
	public ApPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogTitle(R.string.titleSetAccessPoint);
		Context ctx = getContext();
		if (ctx instanceof IPConfiguration)
			mActivity = (IPConfiguration) ctx;
	}

	public Object getData() {
		return mData;
	}
	
	public void setData(Object data) {
		mData = data;
	}
	
	public String getSSID() {
		return mSSID;
	}

	public String getBSSID() {
		return mBSSID;
	}

	public void setSSID(String el) {
		mSSID = el;		
	}

	public void setBSSID(String el) {
		mBSSID = el;
	}

	/**
	 * Opens the dialog from code through DialogPreference's click handling, just as a tap on the
	 * preference would.
	 */
	public void showEdit() {
		super.onClick();
	}
	
	@Override
	protected View onCreateDialogView() {
		mDialogView = View.inflate(getContext(), R.layout.add_ap_dialog, null);
		mSSIDEditText = (WifiSSIDAutoCompleteTextView) mDialogView.findViewById(R.id.Ap_SSID_EditText);
		mBSSIDEditText = (AutoCompleteTextView) mDialogView.findViewById(R.id.Ap_BSSID_EditText);
		mSSIDEditText.setBSSIDTextView(mBSSIDEditText);
		
		return mDialogView;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {		
		super.onDialogClosed(positiveResult);		
		if(positiveResult) {
			String ssid = mSSIDEditText.getText().toString();
			String bssid = mBSSIDEditText.getText().toString();
			// The change listener receives the values as a two-element String array {ssid, bssid};
			// the stored fields change only if it returns true.
			if(callChangeListener(new String[] { ssid, bssid})) {
				mSSID = ssid;
				mBSSID = bssid;
			}
		}
		// Runs after both confirm and cancel, so the activity stops feeding added APs to the field
		// once the dialog is gone.
		mActivity.setAPAddedListener(null);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// super.showDialog builds the view through onCreateDialogView, so the text fields exist
		// only after this call.
		super.showDialog(state);
		mSSIDEditText.setText(mSSID);
		mBSSIDEditText.setText(mBSSID);
		mActivity.setAPAddedListener(mSSIDEditText);
	}
}
