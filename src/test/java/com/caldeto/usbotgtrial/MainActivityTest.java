/*
 * Robolectric tests of MainActivity. They check which fragment is shown and the action bar title
 * for each storage chosen in the drawer, the free-space subtitle below API 30, and that the
 * settings menu item starts an intent that resolves to AppPreferenceActivity. The helpers launch,
 * screen, select and belowApi30, and the fields app and activity, come from ScreenTest.
 */
package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import app.storage.MediaUtils;

import com.caldeto.localstorage.LocalStorageFragment;
import com.caldeto.localstorage.MediaBrowserFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTest {
    @Test
    public void startsOnTheMediaStoreBrowserAndTheDrawerSwitchesToUsbAndBack() {
        launch("0");
        assertTrue(screen() instanceof MediaBrowserFragment);
        assertEquals(app.getString(R.string.local_restricted_label), activity.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.local_nav_view)).getMenu();
        // From API 30 there is no microSD entry.
        assertEquals(2, drawer.size());
        assertNull(drawer.findItem(R.id.microsd_storage));
        // The first entry starts checked, matching the media-store screen shown at launch.
        assertTrue(drawer.getItem(0).isChecked());

        // Switching to USB and back checks that both the fragment and the title change each way.
        select(R.id.usb_storage);
        assertTrue(screen() instanceof UsbStorageFragment);
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        select(R.id.local_storage);
        assertTrue(screen() instanceof MediaBrowserFragment);
        assertEquals(app.getString(R.string.local_restricted_label), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void belowApi30LocalStorageShowsItsFreeSpace() {
        // The lower level is set before launch; with it the test expects LocalStorageFragment
        // instead of the media-store browser.
        belowApi30();
        launch("0");
        assertTrue(screen() instanceof LocalStorageFragment);
        assertEquals(app.getString(R.string.local_label), activity.getSupportActionBar().getTitle());
        // The subtitle wraps the free space from MediaUtils as "(Free X)".
        assertEquals("(Free " + MediaUtils.getExternalAvailableSpace() + ")",
                activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theSettingsItemOpensTheSettingsScreen() {
        launch("0");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The intent the menu item fired is resolved through the package manager, so the test
        // checks where the intent leads rather than how it was built.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
