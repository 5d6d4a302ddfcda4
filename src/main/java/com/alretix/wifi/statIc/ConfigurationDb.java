/*
 * Stores static IP configurations, and the access points each one applies to, in a SQLite database
 * with an ip table and an ap table; each ap row refers to an ip row through IP_config_id. Callers
 * must open the database with openReadbale or openWritable first, since every method uses the mDb
 * handle those set, and should call close when done. The nested IP and AP classes give column
 * indexes for reading cursors. getMatch looks up the ip rows for a network in three steps of
 * falling precision. An upgrade drops both tables and recreates them.
 */
package com.alretix.wifi.statIc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigurationDb {

	private static final String TAG = "PatternDb";

	/**
	 * SQLiteOpenHelper calls onCreate when the database file is first opened and onUpgrade when
	 * DATABASE_VERSION is higher than the stored version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper	{
		DatabaseHelper(Context context)	{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_IP_TABLE);
			db.execSQL(DATABASE_CREATE_AP_TABLE);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both tables are dropped without migrating rows, so raising the version erases every
			// saved configuration.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_IP));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_AP));
			onCreate(db);			
		}
	}

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "configurations";


	/**
	 * Column indexes for cursors over the ip table, following the column order of
	 * DATABASE_CREATE_IP_TABLE; for example getString(IP.GATEWAY) reads the gateway column.
	 */
	public static class IP {
		public static final int _ID = 0;
		public static final int IP = 1;
		public static final int GATEWAY = 2;
		public static final int NETMASK = 3;
		public static final int DNS1 = 4;
		public static final int DNS2 = 5;
	}

	private static final String KEY_ID = "_id";
	private static final String KEY_IP = "IP";
	private static final String KEY_GATEWAY = "gateway";
	private static final String KEY_NETMASK = "netmask";
	private static final String KEY_DNS1 = "dns1";
	private static final String KEY_DNS2 = "dns2";

	private static final String TABLE_IP = "ip";

	private static final String DATABASE_CREATE_IP_TABLE = String.format(
			"create table %s (%s integer primary key autoincrement, %s intetger not null, %s text not null, %s text not null, %s text not null, %s text not null);",
			TABLE_IP,
			KEY_ID,
			KEY_IP,
			KEY_GATEWAY,
			KEY_NETMASK,
			KEY_DNS1,
			KEY_DNS2
			);

	
	/**
	 * Column indexes for cursors over the ap table, following the column order of
	 * DATABASE_CREATE_AP_TABLE.
	 */
	public static class AP {
		public static final int _ID = 0;
		public static final int IP_CONFIG_ID = 1;
		public static final int SSID = 2;
		public static final int BSSID = 3;
	}

	private static final String KEY_IP_CONFIG_ID = "IP_config_id"; 
	private static final String KEY_SSID = "ssid";
	private static final String KEY_BSSID = "bssid";
	
	private static final String TABLE_AP = "ap";

	private static final String DATABASE_CREATE_AP_TABLE = String.format(
			"create table %s (%s integer primary key autoincrement, %s intetger not null, %s text not null, %s text not null);",
			TABLE_AP,
			KEY_ID,
			KEY_IP_CONFIG_ID,
			KEY_SSID,
			KEY_BSSID
			);


	public ConfigurationDb(Context ctx) {
		mDbHelper = new DatabaseHelper(ctx);
	}

	/**
	 * Each open call replaces mDb, so a later openWritable switches the handle that all other
	 * methods use.
	 */
	public void openReadbale() {
		mDb = mDbHelper.getReadableDatabase();
	}

	public void openWritable() {
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Null arguments are stored as empty strings because every column is declared not null; the
	 * result is the new row id, or -1 if insert fails.
	 */
	public long addIPConfiguration(String ip, String gateway, String netmask, String dns1, String dns2) {
		ContentValues values = new ContentValues();
		values.put(KEY_IP, ip == null ? "" : ip);
		values.put(KEY_GATEWAY, gateway == null ? "" : gateway);
		values.put(KEY_NETMASK, netmask == null ? "" : netmask);
		values.put(KEY_DNS1, dns1 == null ? "" : dns1);
		values.put(KEY_DNS2, dns2 == null ? "" : dns2);
		
		return mDb.insert(TABLE_IP, "", values);
	}
	
	/**
	 * Returns false without touching the database when id is -1 or every value is null; otherwise
	 * only non-null values are written, and true means exactly one row was updated.
	 */
	public boolean modifyIPConfiguration(long id, String ip, String gateway, String netmask, String dns1, String dns2) {
		if (id == -1 || (ip == null && gateway == null && netmask == null && dns1 == null && dns2 == null))
			return false;
		
		ContentValues values = new ContentValues();
		
		if (ip != null)
			values.put(KEY_IP, ip);
		
		if (gateway != null)
			values.put(KEY_GATEWAY, gateway);
		
		if (netmask != null)
			values.put(KEY_NETMASK, netmask);
		
		if (dns1 != null)
			values.put(KEY_DNS1, dns1);
		
		if (dns2 != null)
			values.put(KEY_DNS2, dns2);
		
		int result = mDb.update(TABLE_IP, values, KEY_ID + "=" + id, null);
		return result == 1;
	}
	
	/**
	 * Deletes the row with id = <code>id</code> together with all AP entries whose <code>IP_config_id</code>
	 * is <code>id</code>.
	 * It works as if it was a foreign key with cascade-delete.
	 */
	public boolean deleteIPConfiguration(long id) {
		boolean success = true;
		// Both deletes share one transaction, which is marked successful only if exactly one ip
		// row was removed; if the id does not exist, the ap deletions are rolled back too.
		mDb.beginTransaction();
		mDb.delete(TABLE_AP, KEY_IP_CONFIG_ID + "=" + id, null);
		int affected_rows = mDb.delete(TABLE_IP, KEY_ID + "=" + id, null);
		if (affected_rows != 1)
			success = false;
		if (success)
			mDb.setTransactionSuccessful();
		
		mDb.endTransaction();
		return success;
	}

	/**
	 * True only when exactly one ap row was deleted.
	 */
	public boolean deleteAPConfiguration(long id) {
		int affected_rows = mDb.delete(TABLE_AP, KEY_ID + "=" + id, null);
		return affected_rows == 1;
	}

	
	
	/**
	 * Nulls become empty strings, as in addIPConfiguration; returns the new row id or -1.
	 */
	public long addAPConfiguration(long ipConf, String ssid, String bssid) {
		ContentValues values = new ContentValues();
		values.put(KEY_IP_CONFIG_ID, ipConf);
		values.put(KEY_SSID, ssid == null ? "" : ssid);
		values.put(KEY_BSSID, bssid == null ? "" : bssid);

		return mDb.insert(TABLE_AP, "", values);
	}


	/**
	 * An ipConf of -1 keeps the current IP_config_id, just as null keeps a string column; for
	 * example (5, -1, "home", null) changes only the ssid of row 5.
	 */
	public boolean modifyAPConfiguration(long id, long ipConf, String ssid, String bssid) {
		if (id == -1 || (ipConf == -1 && ssid == null && bssid == null))
			return false;
		
		ContentValues values = new ContentValues();
		
		if (ipConf != -1)
			values.put(KEY_IP_CONFIG_ID, ipConf);
		
		if (ssid != null)
			values.put(KEY_SSID, ssid);
		
		if (bssid != null)
			values.put(KEY_BSSID, bssid);
		
		int result = mDb.update(TABLE_AP, values, KEY_ID + "=" + id, null);
		return result == 1;
	}

	
	
	/**
	 * Ordered by _id, which autoincrement makes the order of insertion.
	 */
	public Cursor getIPConfigurations() {
		return mDb.query(TABLE_IP, null, null, null, null, null, KEY_ID);
	}

	public Cursor getIPConfiguration(long ipConf) {
		return mDb.query(TABLE_IP, null, KEY_ID + "=" + ipConf, null, null, null, null);
	}

	public Cursor getAPConfiguration(long id) {
		return mDb.query(TABLE_AP, null, KEY_ID + "=" + id, null, null, null, null);
	}
	
	public Cursor getAPConfigurationsWithIP(long ipConf) {
		return mDb.query(TABLE_AP, null, KEY_IP_CONFIG_ID + "=" + ipConf, null, null, null, KEY_ID);
	}

	/**
	 * Finds the IP configurations whose APs match both ssid and bssid; failing that,
	 * those matching the ssid with an empty bssid, then those matching the bssid with an empty ssid.
	 */
	public Cursor getMatch(String ssid, String bssid) {
		// Each case builds "_id in (select IP_config_id from ap where ...)", so results are ip
		// rows, and an ip configuration with several matching APs appears once.
		String query = String.format("%s in (select %s from %s where ", KEY_ID, KEY_IP_CONFIG_ID, TABLE_AP);
		
		// First case
		String query1 = query;
		query1 += KEY_SSID + "=? and " + KEY_BSSID + "=?)";
		Cursor c = mDb.query(TABLE_IP, null, query1,
				new String[] { ssid, bssid }, null, null, null);
		// A cursor with rows is returned open for the caller to close; an empty cursor is closed
		// before the next attempt.
		if (c.getCount() > 0)
			return c;
		c.close();

		// Second case
		String query2 = query;
		// Matches APs saved with only an SSID; for example, a stored ssid "home" with bssid ""
		// matches "home" with any BSSID.
		query2 += "length(" + KEY_BSSID + ")=0 AND " + KEY_SSID + "=?)";
		c = mDb.query(TABLE_IP, null, query2,
				new String[] { ssid }, null, null, null);
		if (c.getCount() > 0)
			return c;
		c.close();
		
		// Third Case
		String query3 = query;
		// Matches APs saved with only a BSSID.
		query3 += "length(" + KEY_SSID + ")=0 AND " + KEY_BSSID + "=?)";

		c = mDb.query(TABLE_IP, null, query3,
				new String[] { bssid }, null, null, null);

		// The last cursor is returned even when empty, so a caller with no match gets an empty
		// cursor rather than null.
		return c;
	}
}
