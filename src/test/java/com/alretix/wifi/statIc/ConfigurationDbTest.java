/*
 * Exercises ConfigurationDb against the Robolectric application context. Each test gets a writable
 * handle, adds IP configurations and the access-point rows linked to them, then checks three
 * things: which row a lookup prefers, that delete removes a row's APs, and when the modify calls
 * refuse.
 */
package com.alretix.wifi.statIc;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationDbTest {

	/**
	 * Opened in open() before each test and closed in close() after it, so every test body can
	 * write without opening a handle itself.
	 */
	ConfigurationDb db;

	@Before
	public void open() {
		db = new ConfigurationDb(RuntimeEnvironment.getApplication());
		db.openWritable();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Returns the _ID column of the first row getMatch yields, or -1 when no row matches; the
	 * cursor is closed here so tests need no cursor bookkeeping.
	 */
	long match(String ssid, String bssid) {
		Cursor c = db.getMatch(ssid, bssid);
		long id = c.moveToFirst() ? c.getLong(ConfigurationDb.IP._ID) : -1;
		c.close();
		return id;
	}

	/**
	 * Reads the row count and closes the cursor, so a query and its count fit in one assertion.
	 */
	int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void matchPrefersBothThenSsidThenBssid() {
		long both = db.addIPConfiguration("10.0.0.1", "", "", "", "");
		long ssidOnly = db.addIPConfiguration("10.0.0.2", "", "", "", "");
		long bssidOnly = db.addIPConfiguration("10.0.0.3", "", "", "", "");
		// APs are added in reverse priority, so insertion order cannot decide the match. Home with
		// :01 picks the row with both fields, Home with :02 falls back to the SSID-only row,
		// Office with :01 falls back to the BSSID-only row, and Office with :02 matches nothing.
		db.addAPConfiguration(bssidOnly, "", "00:00:00:00:00:01");
		db.addAPConfiguration(ssidOnly, "Home", "");
		db.addAPConfiguration(both, "Home", "00:00:00:00:00:01");
		assertEquals(both, match("Home", "00:00:00:00:00:01"));
		assertEquals(ssidOnly, match("Home", "00:00:00:00:00:02"));
		assertEquals(bssidOnly, match("Office", "00:00:00:00:00:01"));
		assertEquals(-1, match("Office", "00:00:00:00:00:02"));
	}

	@Test
	public void deleteTakesItsApsAndRollsBackWhenTheRowIsMissing() {
		long id = db.addIPConfiguration("10.0.0.1", "", "", "", "");
		db.addAPConfiguration(id, "Home", "");
		// This AP points at IP id 99, which no IP row has; deleting 99 must return false and leave
		// this AP row in place.
		db.addAPConfiguration(99, "Orphan", "");
		assertTrue(db.deleteIPConfiguration(id));
		assertEquals(0, count(db.getAPConfigurationsWithIP(id)));
		assertFalse(db.deleteIPConfiguration(99));
		assertEquals(1, count(db.getAPConfigurationsWithIP(99)));
	}

	@Test
	public void modifyRefusesNoRowOrNothingToChange() {
		long id = db.addIPConfiguration("10.0.0.1", "", "", "", "");
		long ap = db.addAPConfiguration(id, "Home", "");
		// Each of these three calls must return false: a negative id, all fields null, and an id
		// one past the only stored row.
		assertFalse(db.modifyIPConfiguration(-1, "10.0.0.2", null, null, null, null));
		assertFalse(db.modifyIPConfiguration(id, null, null, null, null, null));
		assertFalse(db.modifyIPConfiguration(id + 1, "10.0.0.2", null, null, null, null));
		// The AP variant fails for a negative AP id and when only nulls and -1 are given. Passing
		// -1 for the IP id while setting a BSSID succeeds, and the reads below show that the old
		// IP link and SSID are kept.
		assertFalse(db.modifyAPConfiguration(-1, id, "Office", null));
		assertFalse(db.modifyAPConfiguration(ap, -1, null, null));
		assertTrue(db.modifyAPConfiguration(ap, -1, null, "00:00:00:00:00:01"));
		Cursor c = db.getAPConfiguration(ap);
		c.moveToFirst();
		assertEquals(id, c.getLong(ConfigurationDb.AP.IP_CONFIG_ID));
		assertEquals("Home", c.getString(ConfigurationDb.AP.SSID));
		assertEquals("00:00:00:00:00:01", c.getString(ConfigurationDb.AP.BSSID));
		c.close();
	}
}
