/*
 * Reacts to supplicant state broadcasts while auto switching is on (an unset preference counts as
 * off here). When the device is associating, associated or completed, it looks up the current SSID
 * and BSSID in ConfigurationDb. A match is applied through Settings.apply. When nothing matches
 * and static mode is on, the system is switched back to DHCP. A toast names the network and the
 * new address or DHCP, unless visual prompts are turned off.
 */
package com.alretix.wifi.statIc;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class WifiReceiver extends BroadcastReceiver
{
    private static final String TAG = "WifiStatic";
    
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        SharedPreferences pref = ctx.getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
        
        // The unbraced if statements nest. Broadcasts with any other action, or while auto
        // switching is off, do nothing.
        if (pref.getBoolean(ctx.getString(R.string.keyEnableAutoSwitch), false))
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
            {
                try {
                    performSupplicantStateChanged(ctx, intent, pref);
                } catch (RuntimeException e) {
                    Toast.makeText(ctx, "ERROR!! " + e, Toast.LENGTH_LONG).show();
                }
            }
    }

    private void printLog(String text) {
    }
    
    private void performSupplicantStateChanged(Context ctx, Intent intent, SharedPreferences pref)
    {
        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        // Other states, such as disconnected or scanning, are ignored, so settings only change
        // while joining a network.
        if (state == SupplicantState.ASSOCIATING ||
            state == SupplicantState.ASSOCIATED ||
            state == SupplicantState.COMPLETED)
        {
            WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            ContentResolver contentResolver = ctx.getContentResolver();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                
                printLog(state + " " + wifiInfo);
                
                // A new database object is created for each broadcast. It is only opened when both
                // names are known, and it is closed in the finally block.
                ConfigurationDb db = new ConfigurationDb(ctx);
                
                String ssid = getSSID(wifiInfo);
                String bssid = wifiInfo.getBSSID();
                
                if (ssid != null && bssid != null) {
                    db.openReadbale();
                    Cursor cursor = db.getMatch(ssid, bssid);
                    try {
                        // Only the first matching row is used.
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            if (Settings.apply(contentResolver, cursor, ctx, wifiManager, pref)) {
                                // The toast only appears when apply actually wrote something.
                                // Later broadcasts for the same network, such as ASSOCIATED after
                                // ASSOCIATING, find the values equal and stay silent.
                                showStaticIpPrompt(pref, ctx, cursor.getString(ConfigurationDb.IP.IP), ssid, bssid);
                            }
                        } else {
                            // No matched configuration, fall back to DHCP
                            if (android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.WIFI_USE_STATIC_IP, 0) == 1) {
                                android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.WIFI_USE_STATIC_IP, 0);
                                showAutoObtainingPrompt(pref, ctx, ssid, bssid);
                            }
                        }
                    } finally {
                        cursor.close();
                        db.close();
                    }
                }
            } 
        }
    }

    /**
     * WifiInfo.getSSID() gives the name in double quotes, while scan results and typed names have
     * none, so one surrounding pair is dropped.
     */
    static String getSSID(WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        // The length check skips a lone quote, which both starts and ends with a quote and would
        // make substring(1, 0) throw. For example, "\"Home\"" becomes Home.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    private void showStaticIpPrompt(SharedPreferences pref, Context context, String ip, String ssid, String bssid) {
        // An unset prompt preference counts as on.
        if (pref.getBoolean(context.getString(R.string.keyShowVisualPrompt), true)) {
            showToast(context, ssid, bssid, ip);
        }
    }
    
    private void showAutoObtainingPrompt(SharedPreferences pref, Context context, String ssid, String bssid) {
        if (pref.getBoolean(context.getString(R.string.keyShowVisualPrompt), true)) {
            showToast(context, ssid, bssid, context.getString(R.string.toastUsingDHCP));
        }
    }

    private void showToast(Context context, String ssid, String bssid, String message)
    {
        // The toast uses the custom toast_view layout with two text lines, one for the network and
        // one for the message.
        Toast toast = new Toast(context);
        View v = View.inflate(context, R.layout.toast_view, null);
        TextView apView = (TextView)v.findViewById(R.id.Toast_AP_TextView);
        TextView ipView = (TextView)v.findViewById(R.id.Toast_IP_TextView);
        // The network line shows the BSSID alone when the SSID is empty, the SSID alone when the
        // BSSID is empty, and otherwise ssid(bssid).
        if (ssid == null || ssid.length() == 0) {
            apView.setText(bssid);
        } else {
            if (bssid == null || bssid.length() == 0) {
                apView.setText(ssid);
            } else {
                apView.setText(ssid + "(" + bssid + ")");
            }
        }
        ipView.setText(message);
        toast.setView(v);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
