/*
 * Robolectric tests of the settings screen. Each test opens AppPreferenceActivity through its
 * intent action and takes the SettingsFragment from the content container. The first test checks
 * the default summaries, that summaries follow changed values, and that a change is written to the
 * default shared preferences. The second test lowers the SDK level the app reads, to check the
 * hidden-files checkbox is offered and persisted.
 */
package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as MainActivity's settings item does: by its action. */
    private SettingsFragment open() {
        // Resolving the action first also checks that the manifest maps it to
        // AppPreferenceActivity.
        Intent intent = new Intent("com.caldeto.usbotgtrial.AppPreferenceActivity");
        intent.setPackage(app.getPackageName());
        assertEquals(AppPreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AppPreferenceActivity activity = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
        // Idling lets the pending fragment transaction commit, so the fragment can be found in the
        // content container.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String summary(SettingsFragment f, String key) {
        // Throws if the key is not on the screen, because findPreference then has nothing to
        // return a summary from.
        return f.findPreference(key).getSummary().toString();
    }

    @Test
    public void showsEachSummaryAndFollowsAChange() {
        SettingsFragment f = open();
        assertEquals(app.getString(R.string.pref_list_value_0), summary(f, "listPref"));
        // The timeout lists show their number followed by the minutes string; the defaults read
        // here are 3 and 10.
        assertEquals("3 " + app.getString(R.string.mins), summary(f, "controller_timeout_list_pref"));
        assertEquals("10 " + app.getString(R.string.mins), summary(f, "ff_fr_skip_interval_list_pref"));
        assertEquals(app.getString(R.string.version) + " 1.0", summary(f, "TextPref"));
        // From API 30 the folder and hidden-file settings are not offered.
        assertNull(f.findPreference("editTextPref"));
        assertNull(f.findPreference("thirdCheckBoxPref"));

        ((ListPreference) f.findPreference("controller_timeout_list_pref")).setValue("0");
        ((ListPreference) f.findPreference("listPref")).setValue("1");
        // A timeout of "0" shows the no-timeout text rather than "0" with the minutes string.
        assertEquals(app.getString(R.string.pref_tuo_list_value_no_timeout), summary(f, "controller_timeout_list_pref"));
        assertEquals(app.getString(R.string.pref_list_value_1), summary(f, "listPref"));
        // The new choice is stored as the string "1" under the same key in the default shared
        // preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("listPref", null));
    }

    @Test
    public void belowApi30TheHiddenFilesChoiceIsKept() {
        // Only SDK 35 is served here: stand below API 30 by the version the app reads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            ((CheckBoxPreference) open().findPreference("thirdCheckBoxPref")).setChecked(true);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("thirdCheckBoxPref", false));
        } finally {
            // Restoring the level in finally keeps later tests in the same run from seeing the
            // lowered value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
