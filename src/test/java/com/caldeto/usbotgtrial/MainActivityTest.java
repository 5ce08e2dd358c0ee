package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.MediaUtils;

import com.caldeto.localstorage.LocalStorageFragment;
import com.caldeto.localstorage.MediaBrowserFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ScreenTest;

import usb.DriveImage;
import usb.UsbHost;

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
        assertTrue(drawer.getItem(0).isChecked());

        select(R.id.usb_storage);
        assertTrue(screen() instanceof UsbStorageFragment);
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        select(R.id.local_storage);
        assertTrue(screen() instanceof MediaBrowserFragment);
        assertEquals(app.getString(R.string.local_restricted_label), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void startsOnUsbAndListsTheDriveOnceAllowed() throws Exception {
        File image = File.createTempFile("drive", ".img");
        Files.write(image.toPath(), DriveImage.resource("/filesystem/fat32.img.gz"));
        UsbDevice stick = UsbHost.attach(image.getPath(), true);
        launch("1");
        assertTrue(screen() instanceof UsbStorageFragment);
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        assertTrue(((NavigationView) activity.findViewById(R.id.local_nav_view)).getMenu().getItem(1).isChecked());

        UsbHost.answerPermission(stick, true);
        idle();
        ListView list = screen().getView().findViewById(2131362215);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("/USB/", ((TextView) screen().getView().findViewById(2131361989)).getText().toString());
    }

    @Test
    public void belowApi30LocalStorageShowsItsFreeSpace() {
        belowApi30();
        launch("0");
        assertTrue(screen() instanceof LocalStorageFragment);
        assertEquals(app.getString(R.string.local_label), activity.getSupportActionBar().getTitle());
        assertEquals("(Free " + MediaUtils.getExternalAvailableSpace() + ")",
                activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theSettingsItemOpensTheSettingsScreen() {
        launch("0");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
