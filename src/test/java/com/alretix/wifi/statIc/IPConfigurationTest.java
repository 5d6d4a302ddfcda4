/*
 * Drives the IPConfiguration preference screen end to end under Robolectric, using the Screens
 * helpers to tap rows, type into edit dialogs and press OK. Tests reach the screen in one of two
 * ways: through Settings, checking the intent it started, or by building the screen straight from
 * an intent whose EXTRA_ID is a stored row id or -1 for a new entry. Results are checked on screen
 * and in the database through row(). Wi-Fi connection, DHCP and scan results are faked on the
 * shadow managers before or while the screen runs.
 */
package com.alretix.wifi.statIc;

import static com.alretix.wifi.statIc.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IPConfigurationTest {

	/**
	 * Takes the activity Settings just started, checks that it targets IPConfiguration, and sets
	 * up that same intent, so the extras Settings chose reach the new screen.
	 */
	static ActivityController<IPConfiguration> next(Settings s) {
		Intent started = shadowOf(s).getNextStartedActivity();
		assertEquals(IPConfiguration.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(IPConfiguration.class, started).setup();
	}

	/**
	 * Taps the row of the EditTextPreference for the key, types the text into the dialog that
	 * opens and confirms it, as a user would.
	 */
	static void enter(IPConfiguration a, int key, String text) {
		EditTextPreference p = (EditTextPreference) a.findPreference(a.getString(key));
		tap(a, p);
		p.getEditText().setText(text);
		pressOK();
	}

	@Test
	public void addConfiguration() {
		ActivityController<Settings> sc = settings();
		Settings s = sc.get();
		tap(s, s.findPreference(s.getString(R.string.keyAddConfiguration)));
		ActivityController<IPConfiguration> ic = next(s);
		IPConfiguration a = ic.get();
		// An octet of 300 is refused with the invalid-IP toast; the valid entry that follows takes
		// its place.
		enter(a, R.string.keyIP, "10.0.0.300");
		assertEquals(a.getString(R.string.toastInvalidIP), ShadowToast.getTextOfLatestToast());
		enter(a, R.string.keyIP, "10.0.0.5");
		enter(a, R.string.keyGateway, "10.0.0.1");
		// Done finishes the screen. Tearing it down and resuming Settings makes the list show one
		// entry, titled by its IP, with the gateway as the first summary argument and the other
		// three empty.
		shadowOf(a).clickMenuItem(R.id.optIPConfigurationDone);
		assertTrue(a.isFinishing());
		ic.pause().stop().destroy();
		sc.pause().resume();
		PreferenceCategory list = (PreferenceCategory) s.findPreference(s.getString(R.string.keyConfigurations));
		assertEquals(1, list.getPreferenceCount());
		Preference entry = list.getPreference(0);
		assertEquals("10.0.0.5", entry.getTitle());
		assertEquals(s.getString(R.string.formatIPSummary, "10.0.0.1", "", "", ""), entry.getSummary());
	}

	/**
	 * Builds the screen directly with EXTRA_ID set: a stored row id edits that row, -1 starts a
	 * new entry.
	 */
	static ActivityController<IPConfiguration> open(long id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), IPConfiguration.class);
		i.putExtra(IPConfiguration.EXTRA_ID, id);
		return Robolectric.buildActivity(IPConfiguration.class, i).setup();
	}

	@Test
	public void editConfiguration() {
		// Edits are written through at once: no Done press is needed before row(id) shows the new
		// gateway in slot 1.
		long id = store("10.0.0.5", "10.0.0.1");
		Settings s = settings().get();
		PreferenceCategory list = (PreferenceCategory) s.findPreference(s.getString(R.string.keyConfigurations));
		tap(s, list.getPreference(0));
		IPConfiguration a = next(s).get();
		EditTextPreference ip = (EditTextPreference) a.findPreference(a.getString(R.string.keyIP));
		assertEquals("10.0.0.5", ip.getText());
		enter(a, R.string.keyGateway, "10.0.0.254");
		assertEquals("10.0.0.254", row(id)[1]);
	}

	@Test
	public void addressFieldRefusesBadAddressesAndClearsOnEmpty() {
		long id = store("10.0.0.5", "10.0.0.1");
		IPConfiguration a = open(id).get();
		// An octet over 255, a non-digit and only three parts are each refused with a toast, and
		// the stored gateway stays 10.0.0.1. The toast is reset first so each assertion sees only
		// that attempt's toast.
		for (String bad : new String[] { "10.0.0.256", "10.0.x.1", "10.0.1" }) {
			ShadowToast.reset();
			enter(a, R.string.keyGateway, bad);
			assertEquals(a.getString(R.string.toastInvalidIP), ShadowToast.getTextOfLatestToast());
			assertEquals("10.0.0.1", row(id)[1]);
		}
		// An empty entry is accepted: the field is stored as an empty string and its summary reads
		// as not set.
		enter(a, R.string.keyGateway, "");
		assertEquals("", row(id)[1]);
		assertEquals(a.getString(R.string.labelNotset), a.findPreference(a.getString(R.string.keyGateway)).getSummary());
	}

	static PreferenceCategory aps(IPConfiguration a) {
		return (PreferenceCategory) a.findPreference(a.getString(R.string.keyAPs));
	}

	/**
	 * Fills the SSID and BSSID fields of the latest dialog, which is the add or edit AP dialog,
	 * and confirms it.
	 */
	static void apDialog(String ssid, String bssid) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.Ap_SSID_EditText)).setText(ssid);
		((EditText) d.findViewById(R.id.Ap_BSSID_EditText)).setText(bssid);
		pressOK();
	}

	@Test
	public void accessPoints() {
		long id = store("10.0.0.5", "10.0.0.1");
		IPConfiguration a = open(id).get();
		Preference add = a.findPreference(a.getString(R.string.keyAddAP));
		tap(a, add);
		// With both SSID and BSSID blank the AP is refused with a toast and nothing is listed.
		apDialog("", "");
		assertEquals(a.getString(R.string.toastNoAPSet), ShadowToast.getTextOfLatestToast());
		assertEquals(0, aps(a).getPreferenceCount());
		tap(a, add);
		apDialog("Home", "");
		assertEquals("Home", aps(a).getPreference(0).getTitle());
		// Edit changes the single AP in place, and its title then shows the BSSID in brackets
		// after the SSID. New adds a second AP. Remove on the first leaves only Office.
		longPress(a, aps(a).getPreference(0), R.string.ipConfigurationContextEdit);
		apDialog("Home", "00:11:22:33:44:55");
		assertEquals("Home(00:11:22:33:44:55)", aps(a).getPreference(0).getTitle());
		longPress(a, aps(a).getPreference(0), R.string.ipConfigurationContextNew);
		apDialog("Office", "");
		assertEquals(2, aps(a).getPreferenceCount());
		longPress(a, aps(a).getPreference(0), R.string.ipConfigurationContextRemove);
		assertEquals(1, aps(a).getPreferenceCount());
		assertEquals("Office", aps(a).getPreference(0).getTitle());
		// A separate database handle counts the stored AP rows, showing the removal reached the
		// database and not just the list.
		ConfigurationDb db = new ConfigurationDb(a);
		db.openReadbale();
		Cursor c = db.getAPConfigurationsWithIP(id);
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	/**
	 * Fakes a connected Wi-Fi network. The connection info supplies the SSID and BSSID, the DHCP
	 * info supplies the addresses, and the ConnectivityManager reports Wi-Fi as connected; this is
	 * the state in which the fill tests see fill enabled.
	 */
	static void connect(String ssid, String bssid, DhcpInfo dhcp) {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setBssid(bssid).build());
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static DhcpInfo dhcp() {
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 0x0701A8C0; // 192.168.1.7
		d.gateway = 0x0101A8C0;
		d.netmask = 0x00FFFFFF;
		d.dns1 = 0x0101A8C0;
		return d;
	}

	@Test
	public void fillFromCurrentConnection() {
		connect("Home", "00:11:22:33:44:55", dhcp());
		// A new entry opened while connected asks to fill from the connection. Confirming it
		// stores the addresses, adds the current SSID and BSSID as an AP, and puts the new row id
		// into the intent's EXTRA_ID.
		IPConfiguration a = open(-1).get();
		pressOK();
		assertEquals(a.getString(R.string.toastDone), ShadowToast.getTextOfLatestToast());
		assertEquals("192.168.1.7", ((EditTextPreference) a.findPreference(a.getString(R.string.keyIP))).getText());
		assertEquals("Home(00:11:22:33:44:55)", aps(a).getPreference(0).getTitle());
		long id = a.getIntent().getLongExtra(IPConfiguration.EXTRA_ID, -1);
		assertArrayEquals(new String[] { "192.168.1.7", "192.168.1.1", "255.255.255.0", "192.168.1.1", "" }, row(id));
		// A second new screen opens no further prompt, so the latest dialog is still the first
		// one.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		open(-1);
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void fillAsksBeforeOverwritingAndNeedsDhcp() {
		// The stored entry starts with nine APs; after the fill it has only the AP of the current
		// connection.
		long id = store("10.0.0.5", "10.0.0.1");
		ConfigurationDb db = new ConfigurationDb(RuntimeEnvironment.getApplication());
		db.openWritable();
		for (int i = 0; i < 9; i++)
			db.addAPConfiguration(id, "AP" + i, "");
		db.close();
		IPConfiguration a = open(id).get();
		assertFalse(menu(a).findItem(R.id.optIPConfigurationFill).isEnabled());
		shadowOf(a).clickMenuItem(R.id.optIPConfigurationFill);
		assertEquals(a.getString(R.string.toastCannotFill), ShadowToast.getTextOfLatestToast());
		connect("Home", "00:11:22:33:44:55", dhcp());
		assertTrue(menu(a).findItem(R.id.optIPConfigurationFill).isEnabled());
		shadowOf(a).clickMenuItem(R.id.optIPConfigurationFill);
		assertEquals(a.getString(R.string.dialogDoYouWantToOverwrite), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("10.0.0.5", row(id)[0]);
		pressOK();
		assertEquals("192.168.1.7", row(id)[0]);
		assertEquals("192.168.1.7", ((EditTextPreference) a.findPreference(a.getString(R.string.keyIP))).getText());
		assertEquals(1, aps(a).getPreferenceCount());
	}

	@Test
	public void incompleteEntryAsksToDiscardOnBack() {
		// Entering one field of a new entry already creates its database row. Back on this
		// incomplete entry therefore asks first, and confirming it finishes the screen and deletes
		// that row.
		IPConfiguration a = open(-1).get();
		enter(a, R.string.keyGateway, "10.0.0.1");
		long id = a.getIntent().getLongExtra(IPConfiguration.EXTRA_ID, -1);
		assertNotNull(row(id));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.dialogDoYouWantToDiscardIncompleteEntry), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		pressOK();
		assertTrue(a.isFinishing());
		assertNull(row(id));
		assertEquals(a.getString(R.string.toastDiscarded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discardRemovesExistingEntry() {
		long id = store("10.0.0.5", "10.0.0.1");
		IPConfiguration a = open(id).get();
		// Discard on a stored entry finishes the screen and deletes its row, with the removed
		// toast rather than the discarded one.
		shadowOf(a).clickMenuItem(R.id.optIPConfigurationDiscard);
		assertTrue(a.isFinishing());
		assertNull(row(id));
		assertEquals(a.getString(R.string.toastRemoved), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a scan result with only SSID and BSSID set.
	 */
	static ScanResult scan(String ssid, String bssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		return r;
	}

	/**
	 * Copies the adapter's items into a list so suggestions can be compared in order.
	 */
	static List<Object> items(AutoCompleteTextView v) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			l.add(v.getAdapter().getItem(i));
		return l;
	}

	@Test
	public void scansEveryFiveSecondsForApSuggestions() {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		// Two results share the SSID Home. The SSID suggestions list it once, and after Home is
		// typed the BSSID suggestions hold both of its BSSIDs.
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "00:00:00:00:00:01"), scan("Office", "00:00:00:00:00:02"), scan("Home", "00:00:00:00:00:03")));
		IPConfiguration a = open(-1).get();
		// Idling lets the first scan results reach the screen before the AP dialog opens.
		idle();
		tap(a, a.findPreference(a.getString(R.string.keyAddAP)));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		AutoCompleteTextView ssid = d.findViewById(R.id.Ap_SSID_EditText);
		AutoCompleteTextView bssid = d.findViewById(R.id.Ap_BSSID_EditText);
		assertEquals(Arrays.asList("Home", "Office"), items(ssid));
		ssid.setText("Home");
		assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:03"), items(bssid));
		// The new results take five seconds to show. At four seconds the adapter is still the same
		// object; one more second and the list adds Cafe after the SSIDs already listed.
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "00:00:00:00:00:04")));
		Object before = ssid.getAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertSame(before, ssid.getAdapter());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("Home", "Office", "Cafe"), items(ssid));
	}
}
