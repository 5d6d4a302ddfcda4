package com.alretix.wifi.statIc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@SuppressWarnings("unchecked")
	@Test
	public void launcherOpensSettingsWithWarningOnce() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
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
		c.pause().resume();
		assertSame(d, ShadowDialog.getLatestDialog());
	}
}
