/*
 * Tests the Settings screen: its launcher entry and first-run warning, the context menu on each
 * entry, the options menu actions, and the static apply routine. Applying writes the WIFI_STATIC_*
 * and WIFI_USE_STATIC_IP values of Settings.System, which are read back here through the content
 * resolver. Switches such as auto switch and force apply are flipped by tapping their rows.
 * Reassociations are counted by registering a WifiManager subclass as the Wi-Fi system service.
 */
package com.alretix.wifi.statIc;

import static com.alretix.wifi.statIc.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static android.provider.Settings.System.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Counts reassociations, which the host's Wi-Fi service does not record. */
	static class CountingWifi extends WifiManager {
		/**
		 * Incremented by each reassociate call and by nothing else.
		 */
		int reassociations;

		/**
		 * Builds a real WifiManager around the mService object taken from the application's own
		 * WifiManager, so calls other than reassociate still go to that service.
		 */
		CountingWifi() {
			super(RuntimeEnvironment.getApplication(), ReflectionHelpers.getField(
					RuntimeEnvironment.getApplication().getSystemService(WifiManager.class), "mService"), Looper.getMainLooper());
		}

		@Override
		public boolean reassociate() {
			reassociations++;
			return true;
		}
	}

	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static Preference pref(Settings s, int key) {
		return s.findPreference(s.getString(key));
	}

	static Preference entry(Settings s, int i) {
		return ((PreferenceCategory) pref(s, R.string.keyConfigurations)).getPreference(i);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void launcherOpensSettingsWithWarningOnce() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity from the package manager and builds it with the launch
		// intent, showing that launch opens Settings with its switches, its add row and its
		// entries category.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup();
		Settings s = (Settings) c.get();
		PreferenceScreen screen = s.getPreferenceScreen();
		assertNotNull(screen.findPreference(s.getString(R.string.keyEnableAutoSwitch)));
		assertNotNull(screen.findPreference(s.getString(R.string.keyShowVisualPrompt)));
		assertNotNull(screen.findPreference(s.getString(R.string.keyForceApply)));
		assertNotNull(screen.findPreference(s.getString(R.string.keyAddConfiguration)));
		assertTrue(screen.findPreference(s.getString(R.string.keyConfigurations)) instanceof PreferenceCategory);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(s.getString(R.string.dialog1stWarning), shadowOf(d).getMessage());
		// Pausing and resuming shows no second warning: the latest dialog is still the first one.
		c.pause().resume();
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void contextMenuAppliesEditsAddsAndRemoves() {
		long id = store("10.0.0.5", "10.0.0.1");
		Settings s = settings().get();
		// Apply with auto switch in its starting state writes nothing. After the auto-switch row
		// is tapped, Apply writes the IP and gateway and sets static IP to 1.
		longPress(s, entry(s, 0), R.string.ipConfigurationContextApply);
		assertNull(getString(cr(), WIFI_STATIC_IP));
		tap(s, pref(s, R.string.keyEnableAutoSwitch));
		longPress(s, entry(s, 0), R.string.ipConfigurationContextApply);
		assertEquals("10.0.0.5", getString(cr(), WIFI_STATIC_IP));
		assertEquals("10.0.0.1", getString(cr(), WIFI_STATIC_GATEWAY));
		assertEquals(1, getInt(cr(), WIFI_USE_STATIC_IP, 0));
		assertEquals(s.getString(R.string.toastApplied), ShadowToast.getTextOfLatestToast());
		// Edit starts IPConfiguration with the entry's id and New starts it with -1. Remove
		// empties the list and deletes the row.
		longPress(s, entry(s, 0), R.string.ipConfigurationContextEdit);
		assertEquals(id, shadowOf(s).getNextStartedActivity().getLongExtra(IPConfiguration.EXTRA_ID, 0));
		longPress(s, entry(s, 0), R.string.ipConfigurationContextNew);
		assertEquals(-1, shadowOf(s).getNextStartedActivity().getLongExtra(IPConfiguration.EXTRA_ID, 0));
		longPress(s, entry(s, 0), R.string.ipConfigurationContextRemove);
		assertEquals(0, ((PreferenceCategory) pref(s, R.string.keyConfigurations)).getPreferenceCount());
		assertNull(row(id));
	}

	@Test
	public void useDhcpOnlyWhileAutoSwitchOffAndStatic() {
		Settings s = settings().get();
		// With static IP on, Use DHCP is enabled only after the auto-switch row is tapped. Using
		// it sets static IP to 0 and disables the item again.
		putInt(cr(), WIFI_USE_STATIC_IP, 1);
		assertFalse(menu(s).findItem(R.id.optSettingsUseDHCP).isEnabled());
		tap(s, pref(s, R.string.keyEnableAutoSwitch));
		assertTrue(menu(s).findItem(R.id.optSettingsUseDHCP).isEnabled());
		shadowOf(s).clickMenuItem(R.id.optSettingsUseDHCP);
		assertEquals(0, getInt(cr(), WIFI_USE_STATIC_IP, 1));
		assertEquals(s.getString(R.string.toastDHCPApplied), ShadowToast.getTextOfLatestToast());
		assertFalse(menu(s).findItem(R.id.optSettingsUseDHCP).isEnabled());
	}

	@Test
	public void resetDeletesTheSixStaticIpSettings() {
		Settings s = settings().get();
		shadowOf(s).clickMenuItem(R.id.optSettingsReset);
		// Checks the first recorded delete: it targets the Settings.System table, and its where
		// clause names each of the six static IP keys.
		ShadowContentResolver.DeleteStatement del = shadowOf(cr()).getDeleteStatements().get(0);
		assertEquals(CONTENT_URI, del.getUri());
		for (String name : new String[] { WIFI_USE_STATIC_IP, WIFI_STATIC_IP, WIFI_STATIC_NETMASK, WIFI_STATIC_GATEWAY, WIFI_STATIC_DNS1, WIFI_STATIC_DNS2 })
			assertTrue(del.getWhere().contains("name='" + name + "'"));
		assertEquals(s.getString(R.string.toastStaticIPSettingsReset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsAboutAndWebsite() {
		Settings s = settings().get();
		shadowOf(s).clickMenuItem(R.id.optSettingsHelpAbout);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		// The about dialog shows version 1.0. Website starts a chooser wrapping a view intent for
		// the website URL.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.About_Version_TextView)).getText().toString());
		shadowOf(s).clickMenuItem(R.id.optSettingsHelpWebsite);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(s.getString(R.string.urlWebsite), view.getDataString());
	}

	@Test
	public void forceApplyWarnsAndReassociates() {
		// Registered before Settings is built, so the screen's reassociate calls reach the
		// counter.
		CountingWifi wifi = new CountingWifi();
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE, wifi);
		store("10.0.0.5", "10.0.0.1");
		Settings s = settings().get();
		// Turning force apply on shows a warning. After that, an Apply and a Reset each
		// reassociate once.
		tap(s, pref(s, R.string.keyForceApply));
		assertEquals(s.getString(R.string.dialogForceApplyWarning), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		tap(s, pref(s, R.string.keyEnableAutoSwitch));
		longPress(s, entry(s, 0), R.string.ipConfigurationContextApply);
		assertEquals(1, wifi.reassociations);
		shadowOf(s).clickMenuItem(R.id.optSettingsReset);
		assertEquals(2, wifi.reassociations);
	}

	@Test
	public void applyWritesOnlyChangesAndReassociatesOnlyWhenForced() {
		Context ctx = RuntimeEnvironment.getApplication();
		long id = store("10.0.0.5", "10.0.0.1");
		CountingWifi wifi = new CountingWifi();
		// Calls Settings.apply directly with the counting manager and the app's preferences, with
		// no activity involved.
		SharedPreferences pref = ctx.getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
		ConfigurationDb db = new ConfigurationDb(ctx);
		db.openReadbale();
		// The first apply writes the stored values and returns true. The empty DNS 2 stays unset,
		// and without force apply nothing reassociates. A repeat with nothing changed returns
		// false.
		assertTrue(Settings.apply(db, id, cr(), ctx, wifi, pref));
		assertEquals(0, wifi.reassociations);
		assertNull(getString(cr(), WIFI_STATIC_DNS2));
		assertFalse(Settings.apply(db, id, cr(), ctx, wifi, pref));
		// Changing DNS 1 outside the app makes the next apply rewrite it, and with force apply set
		// that apply reassociates once. An id with no row returns false.
		putString(cr(), WIFI_STATIC_DNS1, "10.0.0.99");
		pref.edit().putBoolean(ctx.getString(R.string.keyForceApply), true).commit();
		assertTrue(Settings.apply(db, id, cr(), ctx, wifi, pref));
		assertEquals("10.0.0.53", getString(cr(), WIFI_STATIC_DNS1));
		assertEquals(1, wifi.reassociations);
		assertFalse(Settings.apply(db, -5, cr(), ctx, wifi, pref));
		db.close();
	}
}
