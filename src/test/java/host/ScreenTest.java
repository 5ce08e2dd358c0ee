/*
 * The shared base for MainActivity screen tests. launch stores the start-storage preference,
 * builds and resumes MainActivity and drains the main looper; helpers then drive the drawer, find
 * fragments and dialogs by tag, press their buttons and wait for background work. Nearly every
 * helper ends with idle, so whatever a click or selection posts has run before the next assertion.
 * host and deliver stand in for the system: host makes bindService reach a created service, and
 * deliver passes each queued start intent to it. closeApp resets the process-wide state that would
 * otherwise carry over into the next test.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.files.FileItem;

import com.caldeto.usbotgtrial.MainActivity;
import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests of MainActivity's screens share: the app started as the system starts it (below
 * API 30 when asked), the main looper, waits for work on other threads, the dialogs' buttons and
 * the music services hosted as the system hosts them. After each test the activity is destroyed,
 * and MyApplication's process-wide state and the API level are put back.
 */
public abstract class ScreenTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The real API level, captured before belowApi30 may change it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void closeApp() {
        // Also unregisters the screens' receivers from the process-wide LocalBroadcastManager.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // Static app state is cleared so a path, OTG flag or session left by one test does not
        // reach the next.
        MyApplication.setCurrentPath(null);
        MyApplication.setOtgEnabled(false);
        MyApplication.setSessionActive(false);
        // SDK_INT is static and would otherwise stay lowered for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Below API 30 the app reads the storage itself: API 29, with its storage permissions granted. */
    protected void belowApi30() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Both permissions are granted so the app's storage checks pass without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity on the given start storage (the setting listPref: "0" local, "1" USB). */
    protected void launch(String storage) {
        // commit stores the value synchronously, so MainActivity reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", storage).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The start may ask for permissions; the tests look at the activities started after it.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The screen shown in MainActivity's container. */
    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /** Chooses a drawer entry. */
    protected void select(int item) {
        NavigationView nav = activity.findViewById(R.id.local_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting up to 10 s for other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s; each round idles the main looper so that results
        // posted by other threads run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The dialog under the tag, or null. */
    protected DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The window of the dialog shown under the tag. */
    protected View window(String tag) {
        // Idles first so that a dialog shown by posted work is committed before it is looked up.
        idle();
        DialogFragment d = dialog(tag);
        assertNotNull(tag, d);
        assertTrue(tag, d.getDialog().isShowing());
        // The decor view holds the dialog's whole layout, so findViewById reaches its buttons and
        // rows.
        return d.getDialog().getWindow().getDecorView();
    }

    /** Presses a button or row of the dialog shown under the tag. */
    protected void click(String tag, int id) {
        assertTrue(tag, window(tag).findViewById(id).performClick());
        idle();
    }

    /** The message of the alert shown under the tag. */
    protected String message(String tag) {
        window(tag);
        // The message of a platform AlertDialog is read through its Robolectric shadow.
        return shadowOf((AlertDialog) dialog(tag).getDialog()).getMessage().toString();
    }

    /** Presses the positive button of the alert shown under the tag. */
    protected void confirm(String tag) {
        window(tag);
        ((AlertDialog) dialog(tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** In the app's folder picker: goes into each named folder, then presses its copy/move button. */
    protected void pick(String... folders) {
        ListView list = window("Folder_Selection_Dialog").findViewById(android.R.id.list);
        for (String name : folders) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are matched by FileItem name and only the first match is clicked; a name
                // not found leaves the picker in its current folder.
                if (((FileItem) list.getAdapter().getItem(i)).name.equals(name)) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        // Pressed once all names are handled, so the target is the last folder entered.
        click("Folder_Selection_Dialog", R.id.filebrowser_copy);
    }

    protected boolean toasted(int message) {
        // Only the latest toast is compared; an earlier one does not count.
        return app.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Creates the service and lets the app's bindService reach it, as the system does. */
    protected <S extends Service> ServiceController<S> host(Class<S> service) {
        ServiceController<S> hosted = Robolectric.buildService(service).create();
        // onBind(null) supplies the binder that Robolectric hands to the app's bindService for
        // this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), hosted.get().onBind(null));
        return hosted;
    }

    /** Hands the service the next start request made to it, as the system does; null when none is left. */
    protected Intent deliver(ServiceController<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            assertEquals(new ComponentName(app, service.get().getClass()), intent.getComponent());
            // The intent must name this service; it is then started with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
        return intent;
    }

    /** A notification's own view as the system shows it. */
    protected View shown(Notification n) {
        // apply inflates the RemoteViews into a real view hierarchy, so the test can find its
        // widgets.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /** The drawable resource an image shows. */
    public static int icon(ImageView image) {
        // The shadow records the resource id the drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Makes a named pipe: a file still arriving, whose reads wait until the test writes to it or closes it. */
    public static File arriving(File file) throws Exception {
        // Parent folders are made first, since mkfifo does not create them.
        file.getParentFile().mkdirs();
        // mkfifo runs as an outside process, so the host must provide it; a non-zero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }
}
