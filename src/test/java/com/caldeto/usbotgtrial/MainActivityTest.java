package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.storage.MediaUtils;

import com.caldeto.localstorage.LocalStorageFragment;
import com.caldeto.localstorage.MediaBrowserFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import usb.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreApiLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private MainActivity start(String storage) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", storage).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    private static void select(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.local_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheMediaStoreBrowserAndTheDrawerSwitchesToUsbAndBack() {
        MainActivity activity = start("0");
        assertTrue(shown(activity) instanceof MediaBrowserFragment);
        assertEquals(app.getString(R.string.local_restricted_label), activity.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.local_nav_view)).getMenu();
        // From API 30 there is no microSD entry.
        assertEquals(2, drawer.size());
        assertNull(drawer.findItem(R.id.microsd_storage));
        assertTrue(drawer.getItem(0).isChecked());

        select(activity, R.id.usb_storage);
        assertTrue(shown(activity) instanceof UsbStorageFragment);
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        select(activity, R.id.local_storage);
        assertTrue(shown(activity) instanceof MediaBrowserFragment);
        assertEquals(app.getString(R.string.local_restricted_label), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void startsOnUsbAndListsTheDriveOnceAllowed() throws Exception {
        File image = File.createTempFile("drive", ".img");
        try (InputStream in = new GZIPInputStream(getClass().getResourceAsStream("/filesystem/fat32.img.gz"));
                FileOutputStream out = new FileOutputStream(image)) {
            in.transferTo(out);
        }
        UsbDevice stick = UsbHost.attach(image.getPath(), true);
        MainActivity activity = start("1");
        assertTrue(shown(activity) instanceof UsbStorageFragment);
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        assertTrue(((NavigationView) activity.findViewById(R.id.local_nav_view)).getMenu().getItem(1).isChecked());

        UsbHost.answerPermission(stick, true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown(activity).getView().findViewById(2131362215);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("/USB/", ((TextView) shown(activity).getView().findViewById(2131361989)).getText().toString());
    }

    @Test
    public void belowApi30LocalStorageShowsItsFreeSpace() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start("0");
        assertTrue(shown(activity) instanceof LocalStorageFragment);
        assertEquals(app.getString(R.string.local_label), activity.getSupportActionBar().getTitle());
        assertEquals("(Free " + MediaUtils.getExternalAvailableSpace() + ")",
                activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theSettingsItemOpensTheSettingsScreen() {
        MainActivity activity = start("0");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
