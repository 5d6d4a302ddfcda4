/*
 * Shared helpers for the screen tests. They start Settings, seed and read ConfigurationDb rows
 * through short-lived handles of their own, and act on list rows and dialogs. Each action idles
 * the main looper afterwards, so queued work and new dialogs are settled before the next
 * assertion.
 */
package com.alretix.wifi.statIc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the preference screens as a user does: taps, long-presses and dialog buttons. */
class Screens {

	/**
	 * Sets Settings up and presses OK on the dialog it shows on start, the first-run warning in
	 * SettingsTest, so tests begin on the plain list.
	 */
	static ActivityController<Settings> settings() {
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		pressOK();
		return c;
	}

	static long store(String ip, String gateway) {
		ConfigurationDb db = new ConfigurationDb(RuntimeEnvironment.getApplication());
		db.openWritable();
		long id = db.addIPConfiguration(ip, gateway, "255.255.255.0", "10.0.0.53", "");
		db.close();
		return id;
	}

	/**
	 * Returns IP, gateway, netmask, DNS 1 and DNS 2 in that order, or null when no row has the id.
	 */
	static String[] row(long id) {
		ConfigurationDb db = new ConfigurationDb(RuntimeEnvironment.getApplication());
		db.openReadbale();
		Cursor c = db.getIPConfiguration(id);
		String[] r = c.moveToFirst() ? new String[] { c.getString(ConfigurationDb.IP.IP),
				c.getString(ConfigurationDb.IP.GATEWAY), c.getString(ConfigurationDb.IP.NETMASK),
				c.getString(ConfigurationDb.IP.DNS1), c.getString(ConfigurationDb.IP.DNS2) } : null;
		c.close();
		db.close();
		return r;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the activity creates and prepares it when it opens. */
	static Menu menu(Activity a) {
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	/**
	 * Idles first so a rebuilt list is current, then finds p by identity in the root adapter; the
	 * ListView click needs that index.
	 */
	static int position(PreferenceActivity a, Preference p) {
		idle();
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p)
				return i;
		throw new AssertionError("not listed: " + p);
	}

	static void tap(PreferenceActivity a, Preference p) {
		a.getListView().performItemClick(null, position(a, p), 0);
		idle();
	}

	/** Long-presses the row of p and picks the context menu item with that title. */
	static void longPress(PreferenceActivity a, Preference p, int title) {
		ListView list = a.getListView();
		int pos = position(a, p);
		// Lays the list out tall enough to create its child views; the row's child is looked up
		// relative to the first visible position.
		list.layout(0, 0, 480, 4000);
		list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(a.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/**
	 * Clicks a button on the latest dialog, which must be an AlertDialog, then idles so its
	 * handler runs.
	 */
	static void press(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(button).performClick();
		idle();
	}

	static void pressOK() {
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
