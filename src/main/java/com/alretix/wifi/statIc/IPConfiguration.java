/*
 * Edits one stored static IP configuration (IP, gateway, netmask and two DNS servers) plus the
 * access points tied to it, as a preference screen backed by ConfigurationDb. The launching
 * intent's id picks an existing row. Without one, no row exists until the first field edit, fill
 * or AP add creates an empty row through addNewEmptyIpConfig, which writes the new id back into
 * the intent so later resumes reload it. Each accepted change is written straight to the database,
 * then refreshIP and refreshAp rebuild the summaries and the AP list from requeried cursors. The
 * database, cursors and scan receiver are opened in onResume and released in onPause, so database
 * work depends on running between those two calls.
 */
package com.alretix.wifi.statIc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class IPConfiguration extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Intent extra holding the row id to edit; when absent the default -1 is read, which means a
	 * new, not yet stored entry.
	 */
	public static final String EXTRA_ID = "com.alretix.wifi.statIc.IPConfiguration.EXTRA_ID";

	/**
	 * Result set once a field of an existing entry has been saved; removeOrDiscard sets
	 * RESULT_CANCELED instead when a new entry is thrown away.
	 */
	public static final int RESULT_MODIFIED = RESULT_FIRST_USER + 1;
	
	public static String TAG = "IPCOnfiguration";
	
	private static final int MESSAGE_SCAN = 1;
	
	/**
	 * Delay in milliseconds between a scan-results broadcast and the next startScan, so scanning
	 * repeats roughly every five seconds while the receiver is registered.
	 */
	private static final int SCAN_INTERVAL = 5000;
	
	/**
	 * The three context menu ids are consecutive (2, 3, 4) and are offered only on access point
	 * rows.
	 */
	private static final int CONTEXT_MENU_ID_REMOVE = 2;
	private static final int CONTEXT_MENU_ID_EDIT = CONTEXT_MENU_ID_REMOVE + 1;
	private static final int CONTEXT_MENU_ID_NEW = CONTEXT_MENU_ID_EDIT + 1;
	
	private static final int DIALOG_FILL_PROMPT = 1;
	
	private ConfigurationDb mDb;
	private EditTextPreference mIP;
	/**
	 * Recomputed from the intent on each onResume, so it turns true on the resume after
	 * addNewEmptyIpConfig has stored a new id in the intent.
	 */
	private boolean mEditExisting;
	private Cursor mConfigCursor;
	private EditTextPreference mGateway;
	private EditTextPreference mNetmask;
	private EditTextPreference mDNS1;
	private EditTextPreference mDNS2;
	private PreferenceCategory mAPCategory;
	private Preference mAddAP;
	/**
	 * Row id of the configuration being edited, or -1 while nothing has been stored yet.
	 */
	private long mId;
	private Cursor mApCursor;
	private WifiManager mWifiManger;
	private ConnectivityManager mConnectManager;
	private ScanResultReceiver mReceiver;
	/**
	 * Scan results gathered across every scan since creation, at most one per BSSID; it is only
	 * ever added to.
	 */
	private List<ScanResult> mResults;
	private APAddedListener mAPAddedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new ConfigurationDb(this);
		addPreferencesFromResource(R.xml.ip_configuration);
		mIP = (EditTextPreference)findPreference(getString(R.string.keyIP));
		mIP.setOnPreferenceChangeListener(this);
		mGateway = (EditTextPreference)findPreference(getString(R.string.keyGateway));
		mGateway.setOnPreferenceChangeListener(this);
		mNetmask = (EditTextPreference)findPreference(getString(R.string.keyNetmask));
		mNetmask.setOnPreferenceChangeListener(this);
		mDNS1 = (EditTextPreference)findPreference(getString(R.string.keyDNS1));
		mDNS1.setOnPreferenceChangeListener(this);
		mDNS2 = (EditTextPreference)findPreference(getString(R.string.keyDNS2));
		mDNS2.setOnPreferenceChangeListener(this);
		
		mAPCategory = (PreferenceCategory) findPreference(getString(R.string.keyAPs));
		mAddAP = findPreference(getString(R.string.keyAddAP));
		
		// Long-pressing an access point row in the list opens the context menu built in
		// onCreateContextMenu.
		registerForContextMenu(getListView());
		mWifiManger = (WifiManager)getSystemService(WIFI_SERVICE);
		mConnectManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		mReceiver = new ScanResultReceiver();
		mResults = new ArrayList<ScanResult>();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DIALOG_FILL_PROMPT:
			dlg = new AlertDialog.Builder(this)
				.setMessage(R.string.dialogPromptToUseFill)
				.setNegativeButton(R.string.buttonNo, null)
				.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fillWithCurrent();
					}
				})
				.create();
			break;
		}
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		mDb.openWritable();
		// Read on every resume rather than once, because addNewEmptyIpConfig may have put a new id
		// into the intent since the last resume.
		mId = getIntent().getLongExtra(EXTRA_ID, -1);
		mEditExisting = (mId != -1);
		
		if (mId != -1) {
			mConfigCursor = mDb.getIPConfiguration(mId);
			mApCursor = mDb.getAPConfigurationsWithIP(mId);
		}
		refreshIP();
		refreshAp();
		
		// The receiver keeps scanning going: each broadcast schedules the next startScan through
		// mHandler.
		registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mWifiManger.startScan();

		if (mId == -1) {
			// Not editing existing item. So prompt fill when necessary
			WifiInfo ap = mWifiManger.getConnectionInfo();
			DhcpInfo dhcp = mWifiManger.getDhcpInfo();
			if (enoughToFill(ap, dhcp)) {
				SharedPreferences pref = getPreferenceManager().getSharedPreferences();
				String keyFillPrompted = getString(R.string.keyFillPrompted);
				// The flag is stored in shared preferences and set before the dialog opens, so the
				// fill prompt appears at most once, even across launches.
				if (!pref.getBoolean(keyFillPrompted, false)) {
					pref.edit().putBoolean(keyFillPrompted, true).commit();
					showDialog(DIALOG_FILL_PROMPT);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cursors are nulled after closing so refreshIP and refreshAp never touch a closed cursor;
		// onResume reopens them when an id is known.
		if (mConfigCursor != null) {
			mConfigCursor.close();
			mConfigCursor = null;
		}
		if (mApCursor != null) {
			mApCursor.close();
			mApCursor = null;
		}
		mDb.close();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves only when done() allows it; otherwise the incomplete-entry dialog is
			// open and the key is consumed.
			if (!done()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.opt_menu_ipconfiguration, menu);
		return true;
	}
	
	private boolean canFillWithCurrent() {
		// Filling from the current connection needs a connected Wifi network; a null NetworkInfo
		// counts as not connected.
		NetworkInfo network = mConnectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only possible while a Wifi connection is up
		return network != null && network.isConnected();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.optIPConfigurationFill)
			.setEnabled(canFillWithCurrent());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.optIPConfigurationDone:
			if (done()) {
				finish();
			}
			break;
		case R.id.optIPConfigurationDiscard:
			removeOrDiscard();
			break;
		case R.id.optIPConfigurationFill:
			fillWithCurrent();
			break;
		}
		// False is returned for every item, handled or not.
		return false;
	}
	
	private boolean enoughToFill(WifiInfo ap, DhcpInfo dhcp) {
		// DNS values are not checked; a zero DNS is later stored as an empty string.
		return ap != null 
				&& dhcp != null 
				&& ap.getSSID() != null
				&& ap.getBSSID() != null
				&& dhcp.ipAddress != 0
				&& dhcp.netmask != 0
				&& dhcp.gateway != 0;
	}

	private void showFillDone() {
		Toast.makeText(this, R.string.toastDone, Toast.LENGTH_SHORT).show();
	}

	private void fillWithCurrent() {
		final WifiInfo ap = mWifiManger.getConnectionInfo();
		final DhcpInfo dhcp = mWifiManger.getDhcpInfo();
		if (!enoughToFill(ap, dhcp)) {
			Toast.makeText(this, R.string.toastCannotFill, 
					Toast.LENGTH_LONG).show();
		} else {
			// An existing entry gets a confirmation first, since overwriting replaces all five
			// fields and every listed access point.
			if (mId != -1) {
				// Need confirm				
				new AlertDialog.Builder(this)
					.setMessage(R.string.dialogDoYouWantToOverwrite)
					.setNegativeButton(R.string.buttonNo, null)
					.setPositiveButton(R.string.buttonYes, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							overwriteWithCurrentConnectionInfo(ap, dhcp);
							showFillDone();
						}
					})
					.create()
					.show();
			} else {
				// Create a new one
				overwriteWithCurrentConnectionInfo(ap, dhcp);
				showFillDone();
			}
		}
	}

	/**
	 * The int keeps the first octet in its lowest byte, e.g. 0x0101A8C0 gives 192.168.1.1. The
	 * long mask on the top byte makes the shift run on a long, so a high byte such as 0xC0 yields
	 * 192 rather than a negative number.
	 */
	private String getIPAddress(int address) {
		StringBuilder sb = new StringBuilder();
		sb.append(address & 0xFF).append(".")
		.append((address & 0xFF00) >> 8).append(".")
		.append((address & 0xFF0000) >> 16).append(".")
		.append((address & 0xFF000000L) >> 24);
		return sb.toString();
	}
	
	protected void overwriteWithCurrentConnectionInfo(WifiInfo ap, DhcpInfo dhcp) {
		int ip = dhcp.ipAddress;
		int gateway = dhcp.gateway;
		int netmask = dhcp.netmask;
		int dns1 = dhcp.dns1;
		int dns2 = dhcp.dns2;
		
		String ssid = WifiReceiver.getSSID(ap);
		String bssid = ap.getBSSID();
		
		// A row must exist first so mId and mConfigCursor are valid for the update and requery
		// below.
		if (mId == -1) {
			// no entry yet, create one
			addNewEmptyIpConfig();
		}

		// Zero DNS values become empty strings so their summaries show the not-set label.
		mDb.modifyIPConfiguration(mId, 
				getIPAddress(ip),
				getIPAddress(gateway), 
				getIPAddress(netmask), 
				dns1 != 0 ? getIPAddress(dns1) : "", 
				dns2 != 0 ? getIPAddress(dns2) : "");
		mConfigCursor.requery();
		refreshIP();
		
		// Each access point row listed in the category is deleted from the database by the row id
		// kept in its preference data; the category itself is rebuilt by refreshAp.
		int count = mAPCategory.getPreferenceCount();
		for (int i = 0; i < count; i ++) {
			Preference p = mAPCategory.getPreference(i);
			if (p instanceof ApPreference) {
				mDb.deleteAPConfiguration((Long) ((ApPreference) p).getData());
			}
		}
		
		// The connected AP is added after the loop above deletes the listed AP rows; refreshAp then
		// rebuilds the list.
		mDb.addAPConfiguration(mId, ssid, bssid);
		
		refreshAp();
	}

	private boolean done() {
		boolean canLeave = true;
		// With no row there is nothing to check and leaving is allowed; an empty cursor
		// (moveToFirst fails) also passes.
		if (mConfigCursor != null) {
			mConfigCursor.moveToFirst();
			if (!mConfigCursor.isAfterLast()) {
				// Only an empty IP blocks leaving; gateway, netmask and DNS may stay unset.
				if (mConfigCursor.getString(ConfigurationDb.IP.IP).length() == 0) {
					showIncompleteDialog();
					canLeave = false;
				}
			}
		}
		return canLeave;
	}

	private void removeOrDiscard() {
		// RESULT_CANCELED is set only for a new entry whose row deletion reported success; in
		// every case a toast is shown and the activity finishes.
		if (mDb.deleteIPConfiguration(mId)) {
			if (!mEditExisting) {
				setResult(RESULT_CANCELED);
			}
		}
		Toast.makeText(getApplicationContext(), mEditExisting 
				? R.string.toastRemoved
				: R.string.toastDiscarded,
				Toast.LENGTH_SHORT).show();
		finish();
	}

	private void showIncompleteDialog() {
		// Not cancelable, so the user must choose: Yes deletes or discards and leaves, No stays on
		// the screen.
		new AlertDialog.Builder(this)
			.setMessage(mEditExisting 
					? R.string.dialogDoYouWantToDeleteIncompleteEntry
					: R.string.dialogDoYouWantToDiscardIncompleteEntry)
			.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeOrDiscard();
				}
			})
			.setNegativeButton(R.string.buttonNo, null)
			.setCancelable(false)
			.show();
			
	}
	
	private String getReadableSummary(String summary) {
		// Null and empty strings both show the localized not-set label.
		return (summary == null || summary.length() == 0)
			? getString(R.string.labelNotset)
			: summary;
	}
	
	private void refreshIP() {
		// Three cases: a cursor with a row fills the fields, an empty cursor means the row was
		// deleted elsewhere and the screen closes, and no cursor means a new entry with blank
		// fields.
		if (mConfigCursor != null) {
			if (mConfigCursor.getCount() > 0 && mConfigCursor.moveToFirst()) {
				String ip = mConfigCursor.getString(ConfigurationDb.IP.IP);
				String gateway = mConfigCursor.getString(ConfigurationDb.IP.GATEWAY);
				String netmask = mConfigCursor.getString(ConfigurationDb.IP.NETMASK);
				String dns1 = mConfigCursor.getString(ConfigurationDb.IP.DNS1);
				String dns2 = mConfigCursor.getString(ConfigurationDb.IP.DNS2);
				mIP.setSummary(getReadableSummary(ip));
				mGateway.setSummary(getReadableSummary(gateway));
				mNetmask.setSummary(getReadableSummary(netmask));
				mDNS1.setSummary(getReadableSummary(dns1));
				mDNS2.setSummary(getReadableSummary(dns2));
				
				mIP.setText(ip);
				mGateway.setText(gateway);
				mNetmask.setText(netmask);
				mDNS1.setText(dns1);
				mDNS2.setText(dns2);
			} else {
				// configuration removed
				Toast.makeText(this, R.string.toastConfigurationRemoved, Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			mIP.setSummary(getReadableSummary(null));
			mGateway.setSummary(getReadableSummary(null));
			mNetmask.setSummary(getReadableSummary(null));
			mDNS1.setSummary(getReadableSummary(null));
			mDNS2.setSummary(getReadableSummary(null));
			
			mIP.setText("");
			mGateway.setText("");
			mNetmask.setText("");
			mDNS1.setText("");
			mDNS2.setText("");
		}
	}

	/**
	 * Access point preferences deliver a String[] of {SSID, BSSID}; the five IP fields deliver a
	 * String. Returning true lets the preference keep the new value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ok = false;
		if (preference instanceof ApPreference) {
			ok = performApPreferenceChange((ApPreference)preference, (String[])newValue);
		} else if (preference instanceof EditTextPreference) {
			ok = performIpPreferenceChange(
				(EditTextPreference)preference, 
				newValue);
		} else {
			Log.e(TAG, "Unkonwn preference changed:" + preference);
			ok = true;
		}
		return ok;
	}
	
	private boolean performApPreferenceChange(ApPreference preference,
			String[] values) {
		boolean ret = false;
		if (mId == -1) {
			// new entry, create it first
			if (!addNewEmptyIpConfigUI(preference, values)) {
				return false;
			}
		} 
		String SSID = values[0];
		String BSSID = values[1];
		setApTitle(preference, SSID, BSSID);
		// The preference's data holds the AP row id set in refreshAp.
		ret = mDb.modifyAPConfiguration((Long)preference.getData(), mId, SSID, BSSID);
		if (!ret) {
			Log.e(TAG, "modified ap configuration Failed!!");
		} else {
			mApCursor.requery();
		}
		refreshAp();
		// The change is reported as accepted whether or not the update succeeded; a failed update
		// is only logged.
		ret = true;
		return ret;
	}
	
	private void setApTitle(ApPreference ap, String SSID, String BSSID) {
		// E.g. SSID "Lab" and BSSID "aa:bb" give "Lab(aa:bb)"; an empty BSSID leaves just the
		// SSID, and both empty give the not-set label.
		String title = SSID;
		if (BSSID.length() > 0) {
			title += "(" + BSSID + ")";
		}
		ap.setTitle(getReadableSummary(title));
	}

	private boolean performIpPreferenceChange(EditTextPreference preference, 
			Object newValue) {
		boolean ok = false;
		String value = (String) newValue;
		// An empty value is accepted, so a field can be cleared; any other value must pass
		// isIpAddress.
		if (value.length() > 0 && !isIpAddress(value)) {
			Toast.makeText(this, R.string.toastInvalidIP, Toast.LENGTH_SHORT).show();
		} else {
			if (mId != -1) {
				// edit mode
				setResult(RESULT_MODIFIED);
				preference.setSummary(getReadableSummary(value));
				
				// Only the edited column is passed a value; the other four arguments are null.
				boolean modified = false;
				if (preference == mIP) {
					modified = mDb.modifyIPConfiguration(mId, value, null, null, null, null);
				} else if (preference == mGateway) {
					modified = mDb.modifyIPConfiguration(mId, null, value, null, null, null);
				} else if (preference == mNetmask) {
					modified = mDb.modifyIPConfiguration(mId, null, null, value, null, null);
				} else if (preference == mDNS1) {
					modified = mDb.modifyIPConfiguration(mId, null, null, null, value, null);
				} else if (preference == mDNS2) {
					modified = mDb.modifyIPConfiguration(mId, null, null, null, null, value);
				} else {
					Log.e(TAG, "Unkonwn edit text preference changed:" + preference);
				}
				// When the save fails the screen closes, and true is still returned.
				if (!modified) {
					Toast.makeText(this, R.string.toastCannotSave, Toast.LENGTH_SHORT).show();
					finish();
					return true;
				} else {
					mConfigCursor.requery();
				}
			} else {
				// A new entry is created first; addNewEmptyIpConfigUI then dispatches this change
				// again, and since mId is now set it takes the edit branch and is saved.
				addNewEmptyIpConfigUI(preference, newValue);
			}
			ok = true;
		}
		return ok;
	}

	private boolean addNewEmptyIpConfig() {
		boolean ret = false;
		if (mId == -1) {
			// The id goes into the intent before the failure check, so on failure the intent holds
			// -1 as well.
			mId = mDb.addIPConfiguration(null, null, null, null, null);
			getIntent().putExtra(IPConfiguration.EXTRA_ID, mId);
			if (mId == -1) {
				Toast.makeText(this, R.string.toastCannotSave, Toast.LENGTH_SHORT).show();
				finish();
				// False is also returned when a row already existed, so callers test mId != -1
				// before calling this.
				return false;
			}
			mConfigCursor = mDb.getIPConfiguration(mId);
			mApCursor = mDb.getAPConfigurationsWithIP(mId);
			ret = true;
		}
		
		return ret;
	}

	private boolean addNewEmptyIpConfigUI(Preference preference, Object value) {
		// Create the entry, then apply the change to it
		if (addNewEmptyIpConfig()) {
			mConfigCursor.close();
			mConfigCursor = mDb.getIPConfiguration(mId);
			// Re-dispatch now that mId is set, so the change is saved to the new row.
			onPreferenceChange(preference, value);
		}
		
		// True is returned even when no row could be created.
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Returning false lets the default click handling go on.
		if (preference == mAddAP) {
			addNewApConfig();
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Rows that are not access points yield -1, so they get no context menu.
		long id = getIdFromMenuInfo(menuInfo);
		if (id != -1) {
			menu.add(0, CONTEXT_MENU_ID_REMOVE, 0, R.string.ipConfigurationContextRemove);
			menu.add(0, CONTEXT_MENU_ID_EDIT, 0, R.string.ipConfigurationContextEdit);
			menu.add(0, CONTEXT_MENU_ID_NEW, 0, R.string.ipConfigurationContextNew);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ok = false;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		long id = getIdFromMenuInfo(menuInfo);
		if (id != -1) {
			ok = true;
			switch (item.getItemId()) {
			case CONTEXT_MENU_ID_REMOVE:
				deleteExisting(id, ((AdapterView.AdapterContextMenuInfo) menuInfo).position);
				break;
			case CONTEXT_MENU_ID_EDIT:
				editExisting(id, ((AdapterView.AdapterContextMenuInfo) menuInfo).position);
				break;
			case CONTEXT_MENU_ID_NEW:
				addNewApConfig();
				break;
			}
		}
		return ok;
	}
	
	private long getIdFromMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
		long id = -1;
		if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The root adapter lists the whole screen in order, headers included, so the position
			// from the menu info indexes it directly.
			Object o = getPreferenceScreen().getRootAdapter().getItem(aMenuInfo.position);
			if (o instanceof ApPreference) {
				id = (Long)((ApPreference)o).getData();
			}
		}
		return id;
	}

	private void addNewApConfig() {
		View dialogView = View.inflate(this, R.layout.add_ap_dialog, null);
		WifiSSIDAutoCompleteTextView ssidEdit = (WifiSSIDAutoCompleteTextView) dialogView
				.findViewById(R.id.Ap_SSID_EditText);
		AutoCompleteTextView bssidEdit = (AutoCompleteTextView) dialogView
				.findViewById(R.id.Ap_BSSID_EditText);
		
		
		// Registering the SSID field replays any results gathered so far, so suggestions appear at
		// once; both dialog buttons unregister it again.
		setAPAddedListener(ssidEdit);
		ssidEdit.setBSSIDTextView(bssidEdit);

		new AlertDialog.Builder(this)
				.setTitle(R.string.titleSetAccessPoint)
				.setView(dialogView)
				.setPositiveButton(R.string.buttonOK,
						new AddApDialogOKButtonOnClickListener(ssidEdit, bssidEdit))
				.setNegativeButton(R.string.buttonCancel,
						new AddApDialogCancelButtonOnClickListener()).show();
	}
	
	private class AddApDialogCancelButtonOnClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			setAPAddedListener(null);
		}
		
	}

	private class AddApDialogOKButtonOnClickListener implements DialogInterface.OnClickListener {
		
		private EditText mSSID;
		private EditText mBSSID;

		public AddApDialogOKButtonOnClickListener(EditText ssidEdit,
				EditText bssidEdit) {
			mSSID = ssidEdit;
			mBSSID = bssidEdit;
		}

		public void onClick(DialogInterface dialog, int which) {
			setAPAddedListener(null);
			// An access point needs at least one of SSID or BSSID; either alone is enough.
			if (mSSID.getText().length() == 0
					&& mBSSID.getText().length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.toastNoAPSet,
						Toast.LENGTH_SHORT).show();
			} else {
				// The empty row is created only when none exists yet, thanks to the short-circuit.
				if (mId != -1 || addNewEmptyIpConfig()) {
					mDb.addAPConfiguration(mId, mSSID.getText().toString(),
							mBSSID.getText().toString());
					refreshAp();
				}
			}
		}
	}

	private boolean deleteExisting(long id, int itemPosition) {
		boolean ret = mDb.deleteAPConfiguration(id);
		if (!ret) {
			Log.e(TAG, "delete AP configuration Failed!!");
		} else {
			// Only the one preference is removed from the category rather than rebuilding the
			// whole list.
			mApCursor.requery();
			Object o = getPreferenceScreen().getRootAdapter().getItem(itemPosition);
			if (o != null && o instanceof Preference) {
				mAPCategory.removePreference((Preference)o);
			}
		}
		return ret;
	}
	
	private void editExisting(long id, int itemPosition) {
		// The item is looked up by list position, the same way the context menu id was found.
		Object o = getPreferenceScreen().getRootAdapter().getItem(itemPosition);
		if (o != null && o instanceof ApPreference) {
			((ApPreference)o).showEdit();
		}
	}

	private void refreshAp() {
		// With no stored row there are no access points to show, so the category is left
		// untouched.
		if (mId != -1) {
			mAPCategory.removeAll();
			// The cursor is reopened if onPause or a new entry left it unset, then requeried to
			// pick up recent writes.
			if (mApCursor == null) {
				mApCursor = mDb.getAPConfigurationsWithIP(mId);
			}
			mApCursor.requery();
			if (mApCursor.moveToFirst()) {
				while (!mApCursor.isAfterLast()) {
					String SSID = mApCursor.getString(ConfigurationDb.AP.SSID);
					String BSSID = mApCursor.getString(ConfigurationDb.AP.BSSID);
					long id = mApCursor.getLong(ConfigurationDb.AP._ID);
					// Each row becomes a preference carrying its row id and this activity as
					// change listener, so edits reach performApPreferenceChange.
					ApPreference ap = new ApPreference(this, null);
					ap.setData(id);
					setApTitle(ap, SSID, BSSID);
					ap.setSSID(SSID);
					ap.setBSSID(BSSID);
					ap.setOnPreferenceChangeListener(this);
					mAPCategory.addPreference(ap);
					mApCursor.moveToNext();
				}
			}
		}
	}

	/**
	 * Check whether the value is a valid IP address.
	 * 
	 * @param value the string to be checked
	 * @return true only if the value is a valid IP address
	 */
	private boolean isIpAddress(String value) {
        int start = 0;
        int end = value.indexOf('.');
        int numBlocks = 0;

        while (start <= value.length()) {
            if (end == -1) {
                end = value.length();
            }

            try {
                int block = Integer.parseInt(value.substring(start, end));
                if ((block > 255) || (block < 0)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }

            numBlocks++;

            start = end + 1;
            end = value.indexOf('.', start);
        }
        
        return numBlocks == 4;
	}
	
	/**
	 * The listener always gets the full gathered list, not just the newly found entries.
	 */
	public static interface APAddedListener {
		public void onAPAdded(List<ScanResult> results);
	}


	class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> results = mWifiManger.getScanResults();
			boolean added = false;
			// Results are merged by BSSID, so an access point seen on several scans is kept once,
			// with its first result.
			for (ScanResult r : results) {
				boolean exists = false;
				for (ScanResult mr : mResults) {
					if (r.BSSID.equals(mr.BSSID)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					mResults.add(r);
					added = true;
				}
			}
			// The listener is told only when this scan found a new BSSID.
			if (added && mAPAddedListener != null) {
				mAPAddedListener.onAPAdded(mResults);
			}
			
			// This closes the scan loop: broadcast, a delay of SCAN_INTERVAL, then the handler
			// calls startScan again.
			mHandler.sendEmptyMessageDelayed(MESSAGE_SCAN, SCAN_INTERVAL);
		}
		

		
	}

	public void setAPAddedListener(APAddedListener listener) {
		mAPAddedListener = listener;
		// A newly set listener gets the results gathered so far right away instead of waiting for
		// the next new access point.
		if (mAPAddedListener != null && mResults.size() > 0) {
			mAPAddedListener.onAPAdded(mResults);
		}
	}

	/**
	 * Created while the activity is constructed, so messages run on that thread's looper, normally
	 * the main thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SCAN:
				mWifiManger.startScan();
				break;
			}
		}
	};


}
