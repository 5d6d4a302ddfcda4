/*
 * Offers distinct network names from scan results as SSID suggestions, and fills a linked BSSID
 * field's drop-down with the BSSIDs whose SSID matches the typed text. Scan results arrive through
 * onAPAdded, and setBSSIDTextView supplies the BSSID field; both are needed before typing changes
 * the BSSID list. A click on either field opens its drop-down.
 */
package com.alretix.wifi.statIc;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class WifiSSIDAutoCompleteTextView extends AutoCompleteTextView implements
		IPConfiguration.APAddedListener {

	private static final String TAG = "WifiSSIDAutoCompleteTextView";
	private AutoCompleteTextView mBSSIDTextView;
	private List<ScanResult> mResults;

	private View.OnClickListener mAutoCompleteTextViewOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof AutoCompleteTextView) {
				AutoCompleteTextView actv = (AutoCompleteTextView) v;
				actv.showDropDown();
			}
		}
	};

	public WifiSSIDAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(mAutoCompleteTextViewOnClick);
		// A threshold of one shows suggestions after a single typed character.
		setThreshold(1);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		// Until both the BSSID field and scan results are set, text changes are ignored.
		if(mBSSIDTextView == null || mResults == null){
			return;
		}
		
		List<String> BSSIDs = new ArrayList<String>();
		for(ScanResult r : mResults){
			// Exact, case-sensitive match: SSIDs Home, Cafe, Home with text Home give both Home
			// BSSIDs.
			if(r.SSID.equals(text.toString())){
				BSSIDs.add(r.BSSID);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
				android.R.layout.simple_dropdown_item_1line, BSSIDs);
		
		mBSSIDTextView.setAdapter(adapter);
	}

	public void setBSSIDTextView(AutoCompleteTextView actv) {
		mBSSIDTextView = actv;
		mBSSIDTextView.setOnClickListener(mAutoCompleteTextViewOnClick);
		mBSSIDTextView.setThreshold(1);
	}

	@Override
	public void onAPAdded(List<ScanResult> scanResults) {
		mResults = scanResults;
		ArrayList<String> wifi_ssids = new ArrayList<String>();
		// Duplicates are dropped while keeping first-seen order, so Home, Cafe, Home yields Home,
		// Cafe.
		for (ScanResult result : mResults) {
			boolean already_exists_ssid = false;
			for (String ssid : wifi_ssids) {
				if (ssid.equals(result.SSID)) {
					already_exists_ssid = true;
					break;
				}
			}
			if (already_exists_ssid) {
				continue;
			}
			wifi_ssids.add(result.SSID);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
				android.R.layout.simple_dropdown_item_1line, wifi_ssids);
		this.setAdapter(adapter);
	}
}
