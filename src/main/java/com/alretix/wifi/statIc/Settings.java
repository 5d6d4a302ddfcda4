/*
 * Shows the stored static IP configurations as a preference list, rebuilt from a ConfigurationDb
 * cursor on each resume, and lets the user add, edit, remove or apply an entry. Add and edit open
 * IPConfiguration with an id extra, where -1 means a new entry. Applying copies an entry's five
 * address fields into the system Wi-Fi static IP settings. The options menu switches the system to
 * DHCP, deletes the stored system static IP rows, or shows the about box or website. The static
 * apply methods are also called by WifiReceiver, which passes a cursor already on a matching row.
 */
package com.alretix.wifi.statIc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

public class Settings extends PreferenceActivity
{

    private static final String TAG = "WifiStatic-Settings";
    
    /**
     * Name of the shared preferences file. onCreate points this screen's preference manager at it,
     * and WifiReceiver reads the same file by this name.
     */
    public static final String PREFERENCE_NAME = "com.alretix.wifi.statIc.Settings.PREFERENCE_NAME";
    public static final String PREF_REASSOCIATING_BSSID = "reassociating_bssid";
    public static final String PREF_REASSOCIATING_SSID = "reassociating_ssid";
    
    /**
     * Context menu item ids. They are only compared inside onContextItemSelected, so they only
     * need to differ from each other.
     */
    private static final int CONTEXT_MENU_ID_REMOVE = 2;
    private static final int CONTEXT_MENU_ID_EDIT = 3;
    private static final int CONTEXT_MENU_ID_NEW = 4;
    private static final int CONTEXT_MENU_ID_APPLY = 5;

    /**
     * Ids passed to showDialog and turned into dialogs by onCreateDialog.
     */
    private static final int DIALOG_1ST_WARNING = 1;
    private static final int DIALOG_FORCE_APPLY_WARNNING = 2;
    
    /**
     * Opened writable in onResume and closed in onPause and onDestroy.
     */
    private ConfigurationDb mDb;

    
    private Preference mAddConfiguration;
    private PreferenceCategory mConfigurationsCategory;
    /**
     * Re-queried in every onResume and closed in onPause, so it is only valid between those two
     * calls. refreshConfigurations walks it.
     */
    private Cursor mAllIpConfigCursor;
    private CheckBoxPreference mForceApply;
    private SharedPreferences mPrefs;
    private WifiManager mWifiManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before addPreferencesFromResource, so the inflated preferences persist
        // into the PREFERENCE_NAME file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        mDb = new ConfigurationDb(this);
        
        addPreferencesFromResource(R.xml.settings);
        // The key strings must match the keys in the settings XML. findPreference returns null for
        // an unknown key, and later uses of these fields would then throw.
        mConfigurationsCategory = (PreferenceCategory)findPreference(getString(R.string.keyConfigurations));
        mAddConfiguration = findPreference(getString(R.string.keyAddConfiguration));
        mForceApply = (CheckBoxPreference)findPreference(getString(R.string.keyForceApply));
        
        // Without this registration, a long press on a row would never reach onCreateContextMenu.
        registerForContextMenu(getListView());

        mPrefs = getPreferenceManager().getSharedPreferences();
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDb.close();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than the two cases below returns null.
        AlertDialog dialog = null;
        switch (id)
        {
        case DIALOG_1ST_WARNING:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.titleWarning)
                .setMessage(R.string.dialog1stWarning)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            break;
            
        case DIALOG_FORCE_APPLY_WARNNING:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.titleWarning)
                .setMessage(R.string.dialogForceApplyWarning)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            break;
            
        }
        return dialog;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The cursor is closed here, so onResume must query again before refreshConfigurations
        // reads it.
        mAllIpConfigCursor.close();
        mDb.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is written before the dialog is shown, so the first-run warning appears once
        // even if the user leaves at once. A missing key reads as false, which shows the warning.
        if (!mPrefs.getBoolean(getString(R.string.key1stWarning), false)) {
            mPrefs.edit().putBoolean(getString(R.string.key1stWarning), true).commit();
            showDialog(DIALOG_1ST_WARNING);
        }
        // The order matters: open the database, query, then rebuild the list. Edits made in
        // IPConfiguration therefore show up on return.
        mDb.openWritable();
        mAllIpConfigCursor = mDb.getIPConfigurations();
        refreshConfigurations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.opt_menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // onPrepareOptionsMenu runs each time the menu opens, so the DHCP item follows the current
        // settings.
        menu.findItem(R.id.optSettingsUseDHCP).setEnabled(canUseDHCP());
        return true;
    }
    
    /**
     * Returns true only when auto switching is off and the system is in static mode. A missing
     * preference counts as on. For example, auto switching off with WIFI_USE_STATIC_IP at 1 gives
     * true. The same case with 0, or with no row, which reads as 0, gives false because DHCP is
     * already in use.
     */
    private boolean canUseDHCP() {
        SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        boolean enabled = pref.getBoolean(getString(R.string.keyEnableAutoSwitch), true);
        boolean alreadyDHCP = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_USE_STATIC_IP, 0) == 0;
        return !enabled && !alreadyDHCP;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.optSettingsUseDHCP:
        {
            // Only the mode flag is written. The stored addresses stay in place, and unlike the
            // reset item there is no reassociate call.
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_USE_STATIC_IP, 0);
            Toast.makeText(this, R.string.toastDHCPApplied, Toast.LENGTH_SHORT).show();
            break;
        }
        case R.id.optSettingsReset:
        {
            ContentResolver contentResolver = getContentResolver();
            // Builds a WHERE clause that matches the six static IP rows of the system settings
            // table by their NAME column. The delete below removes all six rows in one call.
            String where = String.format("%s='%s' OR %s='%s' OR %s='%s' OR %s='%s' OR %s='%s' OR %s='%s'",
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_USE_STATIC_IP, 
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_STATIC_IP,  
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_STATIC_NETMASK,  
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_STATIC_GATEWAY,  
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_STATIC_DNS1,  
                    android.provider.Settings.System.NAME,
                    android.provider.Settings.System.WIFI_STATIC_DNS2);  
            contentResolver.delete(
                    android.provider.Settings.System.CONTENT_URI, 
                    where, null);
            // Reassociation only happens when the force-apply box is checked. An unset box counts
            // as unchecked.
            if (getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.keyForceApply), false)) {
                mWifiManager.reassociate();
            }
            Toast.makeText(this, R.string.toastStaticIPSettingsReset, Toast.LENGTH_SHORT).show();
            break;
        }
        case R.id.optSettingsHelpAbout:
        {
            View view = View.inflate(this, R.layout.about, null);
            TextView version = (TextView) view.findViewById(R.id.About_Version_TextView);
            // If the package lookup fails, the version text stays empty.
            String verName = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                verName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // version name stays empty
            }
            version.setText(verName);
            new AlertDialog.Builder(this)
                .setTitle(R.string.titleAbout)
                .setView(view).setPositiveButton(R.string.buttonOK, null)
                .show();
            break;
        }
        case R.id.optSettingsHelpWebsite:
        {
            showWebsite();
            break;
        }
        }
    
        // Returns false for every item, including the ones handled above.
        return false;
    }

    private void showWebsite()
    {
        String url = getString(R.string.urlWebsite);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(Intent.createChooser(intent, url));
    }

    /**
     * Clears the category and adds one PreferenceWithData per cursor row. Each row's id is stored
     * as the preference's data, which getIdFromMenuInfo and onPreferenceTreeClick later read back.
     * The title is the IP, and the summary is formatIPSummary filled with gateway, netmask, dns1
     * and dns2, in that order. An empty cursor fails moveToFirst and leaves the category empty.
     */
    private void refreshConfigurations()
    {
        mConfigurationsCategory.removeAll();
        if (mAllIpConfigCursor.moveToFirst()) {
            while (!mAllIpConfigCursor.isAfterLast()) {
                // Columns are read by the index constants in ConfigurationDb.IP, so they must
                // match the column order of the query.
                long id = mAllIpConfigCursor.getLong(ConfigurationDb.IP._ID);
                String ip = mAllIpConfigCursor.getString(ConfigurationDb.IP.IP);
                String gateway = mAllIpConfigCursor.getString(ConfigurationDb.IP.GATEWAY);
                String netmask = mAllIpConfigCursor.getString(ConfigurationDb.IP.NETMASK);
                String dns1 = mAllIpConfigCursor.getString(ConfigurationDb.IP.DNS1);
                String dns2 = mAllIpConfigCursor.getString(ConfigurationDb.IP.DNS2);
                
                PreferenceWithData preference = new PreferenceWithData(this);
                preference.setData(id);
                preference.setTitle(ip);
                preference.setSummary(getString(R.string.formatIPSummary, gateway, netmask, dns1, dns2));

                mConfigurationsCategory.addPreference(preference);
                mAllIpConfigCursor.moveToNext();
            }
        }
    }
    
    /**
     * Maps the long-pressed list position to an item of the root adapter and returns the id stored
     * in it. Positions index the adapter's whole flattened item list. The method returns -1 for
     * null menu info, for other menu info types, and for items that are not PreferenceWithData,
     * such as the add entry. Callers treat -1 as 'no configuration'.
     */
    private long getIdFromMenuInfo(ContextMenuInfo menuInfo) {
        long id = -1;
        if (menuInfo != null) {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
                Object obj = getPreferenceScreen().getRootAdapter().getItem(adapterMenuInfo.position);
                if (obj instanceof PreferenceWithData) {
                    // The cast to Long relies on refreshConfigurations having stored a long id,
                    // which is autoboxed.
                    id = (Long)((PreferenceWithData)obj).getData();
                }
            }
        }
        return id;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo)
    {
        long id = getIdFromMenuInfo(menuInfo);
        // The menu is only built for configuration rows. Other rows get no context menu.
        if (id != -1) {
            // Apply is enabled only while auto switching is off, so a manual apply does not
            // compete with WifiReceiver. The default is true here, so a missing preference
            // disables Apply.
            boolean enabled = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).getBoolean(getString(R.string.keyEnableAutoSwitch), true);
            menu.add(0, CONTEXT_MENU_ID_APPLY, 0, R.string.ipConfigurationContextApply).setEnabled(!enabled);
            menu.add(0, CONTEXT_MENU_ID_REMOVE, 0, R.string.ipConfigurationContextRemove);
            menu.add(0, CONTEXT_MENU_ID_EDIT, 0, R.string.ipConfigurationContextEdit);
            menu.add(0, CONTEXT_MENU_ID_NEW, 0, R.string.ipConfigurationContextNew);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        ContextMenuInfo menuInfo = item.getMenuInfo();
        long id = getIdFromMenuInfo(menuInfo);
        if (id != -1) {
            switch (item.getItemId())
            {
            case CONTEXT_MENU_ID_REMOVE:
                // The cast holds because getIdFromMenuInfo returns an id other than -1 only for
                // AdapterContextMenuInfo. The position lets deleteExisting drop the row without
                // querying again.
                deleteExisting(id, ((AdapterView.AdapterContextMenuInfo)menuInfo).position);
                break;
                
            case CONTEXT_MENU_ID_EDIT:
                editExisting(id);
                break;

            case CONTEXT_MENU_ID_NEW:
                addNew();
                break;
                
            case CONTEXT_MENU_ID_APPLY:
                apply(mDb, id, getContentResolver(), this, mWifiManager, mPrefs);
                // The toast is shown whatever apply returns, including when the values already
                // matched and nothing was written.
                Toast.makeText(this, R.string.toastApplied, Toast.LENGTH_SHORT).show();
                break;
                
            }
            // Any item counts as handled once the row maps to an id.
            handled = true;
        }
            
        return handled;
    }

    /**
     * Looks up one row by id. It returns false when the id has no row; otherwise it returns the
     * result of the cursor overload. The cursor is closed in both cases.
     */
    public static boolean apply(ConfigurationDb db, long id, ContentResolver contentResolver, Context ctx, WifiManager wifiManager, SharedPreferences pref)
    {
        boolean ret = false;
        Cursor cursor = db.getIPConfiguration(id);
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            ret = apply(contentResolver, cursor, ctx, wifiManager, pref);
        }
        cursor.close();
        return ret;
    }
    
    /**
     * Turns "" into null, so an empty stored field compares equal to a missing system value and is
     * written as null. For example, an empty dns2 becomes null, and TextUtils.equals(null, null)
     * is true.
     */
    public static String nullIfEmpty(String str) {
        if (str == null || str.length() == 0) { str = null; }
        return str;
    }

    /**
     * The caller must have the cursor on the row to apply. When static mode is already on and all
     * five values match the system ones, nothing is written and the method returns false.
     * Otherwise it writes the five strings and then the mode flag. It returns true only when every
     * write succeeded, and it reassociates first if force-apply is set.
     */
    public static boolean apply(ContentResolver contentResolver, Cursor cursor, Context ctx, WifiManager wifiManager, SharedPreferences pref)
    {
        boolean applied = false;
        
        String ip = nullIfEmpty(cursor.getString(ConfigurationDb.IP.IP));
        String gateway = nullIfEmpty(cursor.getString(ConfigurationDb.IP.GATEWAY));
        String netmask = nullIfEmpty(cursor.getString(ConfigurationDb.IP.NETMASK));
        String dns1 = nullIfEmpty(cursor.getString(ConfigurationDb.IP.DNS1));
        String dns2 = nullIfEmpty(cursor.getString(ConfigurationDb.IP.DNS2));

        // Each && step skips the remaining system reads once one value differs.
        boolean seq = android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.WIFI_USE_STATIC_IP, 0) == 1;
        seq = seq && TextUtils.equals(ip,
                android.provider.Settings.System.getString(contentResolver, android.provider.Settings.System.WIFI_STATIC_IP));
        seq = seq && TextUtils.equals(gateway,
                android.provider.Settings.System.getString(contentResolver, android.provider.Settings.System.WIFI_STATIC_GATEWAY));
        seq = seq && TextUtils.equals(netmask,
                android.provider.Settings.System.getString(contentResolver, android.provider.Settings.System.WIFI_STATIC_NETMASK));
        seq = seq && TextUtils.equals(dns1,
                android.provider.Settings.System.getString(contentResolver, android.provider.Settings.System.WIFI_STATIC_DNS1));
        seq = seq && TextUtils.equals(dns2,
                android.provider.Settings.System.getString(contentResolver, android.provider.Settings.System.WIFI_STATIC_DNS2));
        
        // The && chain stops at the first failed write and leaves the later keys untouched.
        if (!seq) {
            // writing is needed.
            boolean writeSuccess = android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.WIFI_STATIC_IP, ip);
            writeSuccess = writeSuccess && android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.WIFI_STATIC_GATEWAY, gateway);
            writeSuccess = writeSuccess && android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.WIFI_STATIC_NETMASK, netmask);
            writeSuccess = writeSuccess && android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.WIFI_STATIC_DNS1, dns1);
            writeSuccess = writeSuccess && android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.WIFI_STATIC_DNS2, dns2);
            // The flag is written last, so static mode is only switched on after all five
            // addresses have been stored.
            writeSuccess = writeSuccess && android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.WIFI_USE_STATIC_IP, 1);
            if (writeSuccess) {
                if (pref.getBoolean(ctx.getString(R.string.keyForceApply), false)) {
                    wifiManager.reassociate();
                }
                applied = true;
            }
        }
        return applied;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // The add entry opens the editor with -1, and a configuration row opens it with its id.
        // Force-apply shows its warning when the box reads as checked. The super result is
        // returned in every case.
        if (preference == mAddConfiguration) {
            addNew();
        } else if (preference instanceof PreferenceWithData) {
            long ipConfId = (Long)((PreferenceWithData)preference).getData();
            editExisting(ipConfId);
        } else if (preference == mForceApply) {
            if (mForceApply.isChecked()) {
                showDialog(DIALOG_FORCE_APPLY_WARNNING);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    /**
     * Deletes the database row, then removes the preference at the same adapter position from the
     * category, so the list updates without a new query. It returns the database result.
     */
    private boolean deleteExisting(long id, int itemPosition) {
        boolean ret = mDb.deleteIPConfiguration(id);
        Object obj = getPreferenceScreen().getRootAdapter().getItem(itemPosition);
        if (obj != null && obj instanceof Preference) {
            mConfigurationsCategory.removePreference((Preference)obj);
        }
        return ret;
    }
    
    private void editExisting(long id) {
        Intent ipConfigureIntent = new Intent(getApplicationContext(), IPConfiguration.class);
        ipConfigureIntent.putExtra(IPConfiguration.EXTRA_ID, id);
        startActivity(ipConfigureIntent);
    }

    private void addNew()
    {
        Intent ipConfigureIntent = new Intent(getApplicationContext(), IPConfiguration.class);
        // -1L keeps the extra typed as a long, matching the long id that editExisting passes. -1
        // is the same 'no configuration' value used by getIdFromMenuInfo.
        ipConfigureIntent.putExtra(IPConfiguration.EXTRA_ID, -1L);
        startActivity(ipConfigureIntent);
    }

}
