/*
 * Checks the app's response to supplicant state broadcasts. With auto switch on, COMPLETED,
 * ASSOCIATED and ASSOCIATING make it look up the AP configuration matching the current SSID and
 * BSSID and write its IP settings, or switch to DHCP when none matches. SCANNING, and any state
 * while auto switch is off, leaves settings alone. A custom toast reports the AP and IP unless the
 * visual prompt preference is off.
 */
package com.alretix.wifi.statIc;

import static android.provider.Settings.System.*;
import static com.alretix.wifi.statIc.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDebug;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

	final Context ctx = RuntimeEnvironment.getApplication();

	SharedPreferences prefs() {
		return ctx.getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The broadcast carries only the new state, so the SSID and BSSID are set on the WifiManager
	 * first; idling then lets the receiver run.
	 */
	void associate(String ssid, String bssid, SupplicantState state) {
		WifiManager wifi = ctx.getSystemService(WifiManager.class);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setBssid(bssid).build());
		ctx.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
		idle();
	}

	/**
	 * Reads a TextView from the latest toast's custom view; returns null when no toast was shown
	 * or the toast has no view.
	 */
	String toastText(int id) {
		Toast t = ShadowToast.getLatestToast();
		View v = t == null ? null : t.getView();
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	long ap(long ipConf, String ssid, String bssid) {
		ConfigurationDb db = new ConfigurationDb(ctx);
		db.openWritable();
		long id = db.addAPConfiguration(ipConf, ssid, bssid);
		db.close();
		return id;
	}

	@Test
	public void associatingAppliesMatchOrFallsBackToDhcp() {
		prefs().edit().putBoolean(ctx.getString(R.string.keyEnableAutoSwitch), true).commit();
		// An SSID-only AP for Home matches the Home connection whatever its BSSID. The toast shows
		// the SSID with the BSSID in brackets, plus the IP.
		ap(store("10.0.0.5", "10.0.0.1"), "Home", "");
		associate("Home", "00:11:22:33:44:55", SupplicantState.COMPLETED);
		assertEquals("10.0.0.5", getString(ctx.getContentResolver(), WIFI_STATIC_IP));
		assertEquals(1, getInt(ctx.getContentResolver(), WIFI_USE_STATIC_IP, 0));
		assertEquals("Home(00:11:22:33:44:55)", toastText(R.id.Toast_AP_TextView));
		assertEquals("10.0.0.5", toastText(R.id.Toast_IP_TextView));
		// A network with no matching AP turns static IP off, and the toast says DHCP is in use.
		associate("Cafe", "66:77:88:99:aa:bb", SupplicantState.ASSOCIATED);
		assertEquals(0, getInt(ctx.getContentResolver(), WIFI_USE_STATIC_IP, 1));
		assertEquals(ctx.getString(R.string.toastUsingDHCP), toastText(R.id.Toast_IP_TextView));
		// A broadcast with a null BSSID leaves no extra database open: the open database count is
		// unchanged.
		int open = SQLiteDebug.getDatabaseInfo().dbStats.size();
		associate("Home", null, SupplicantState.ASSOCIATING);
		assertEquals(open, SQLiteDebug.getDatabaseInfo().dbStats.size());
	}

	@Test
	public void nothingChangesWhenOffOrInOtherStates() {
		ap(store("10.0.0.5", "10.0.0.1"), "Home", "");
		// Auto switch is still off, so COMPLETED changes nothing. Once it is on, SCANNING changes
		// nothing either and shows no toast.
		associate("Home", "00:11:22:33:44:55", SupplicantState.COMPLETED);
		assertNull(getString(ctx.getContentResolver(), WIFI_STATIC_IP));
		prefs().edit().putBoolean(ctx.getString(R.string.keyEnableAutoSwitch), true).commit();
		associate("Home", "00:11:22:33:44:55", SupplicantState.SCANNING);
		assertNull(getString(ctx.getContentResolver(), WIFI_STATIC_IP));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void visualPromptOffAppliesSilently() {
		prefs().edit().putBoolean(ctx.getString(R.string.keyEnableAutoSwitch), true)
				.putBoolean(ctx.getString(R.string.keyShowVisualPrompt), false).commit();
		// A BSSID-only AP matches whatever the SSID. With the visual prompt off, the IP is still
		// written but no toast appears.
		ap(store("10.0.0.5", "10.0.0.1"), "", "00:11:22:33:44:55");
		associate("Home", "00:11:22:33:44:55", SupplicantState.ASSOCIATING);
		assertEquals("10.0.0.5", getString(ctx.getContentResolver(), WIFI_STATIC_IP));
		assertNull(ShadowToast.getLatestToast());
	}
}
