/*
 * Drives one app start from end to end. It seeds the start-storage preference, optionally attaches
 * a USB device read from a disk image, builds MainActivity and answers its permission request. It
 * then runs the main looper for about a second so background work can land, lays the window out at
 * 1080x1920, prints what the screen shows and draws it into a PNG. The findList and texts helpers
 * walk the view tree depth first: findList finds the first shown ListView, and texts collects the
 * visible text of each row.
 */
package com.caldeto.usbotgtrial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import usb.UsbHost;

/**
 * The app's start under Robolectric, which stands in for the Android host: it builds MainActivity
 * and shows it, prints the title, subtitle, drawer entries and the rows of the visible list, and
 * saves a picture of the screen. The start storage is the app's own preference listPref
 * (-Dstart.storage, 0 local, 1 USB). With -Dusbotg.image, the USB stand-in's setting, a stick
 * reading that disk image is plugged in and the user allows the app to use it. The picture goes to
 * -Dstart.picture. README has the command.
 * The test run leaves it out (see pom.xml); it runs only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Written with commit before the activity is built, so the activity finds the chosen
        // storage when it starts; without the property the value is "0".
        PreferenceManager.getDefaultSharedPreferences(
                        org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("listPref", System.getProperty("start.storage", "0")).commit();
        String image = System.getProperty("usbotg.image");
        // With no image property, stick stays null and the permission step below is skipped.
        UsbDevice stick = image == null ? null : UsbHost.attach(image, true);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The main looper is idled once before the permission answer, so whatever the activity
        // posted while starting has already run.
        ShadowLooper.idleMainLooper();
        if (stick != null) {
            UsbHost.answerPermission(stick, true);
        }
        // 50 rounds of idling plus 20 ms sleeps, about one second, give work on other threads time
        // to post its results to the main thread.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // Measured and laid out explicitly at 1080x1920, the same size as the bitmap drawn below,
        // so the picture covers the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        NavigationView nav = activity.findViewById(R.id.local_nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            System.out.println("Drawer: " + nav.getMenu().getItem(i).getTitle());
        }
        // Only the first shown list inside frag_container is printed; if there is none, no rows
        // are printed.
        ListView list = findList(activity.findViewById(R.id.frag_container));
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row's visible texts are joined with two spaces, in view-tree order.
                System.out.println("Row: " + String.join("  ", texts(list.getChildAt(i), new ArrayList<>())));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative default path, resolved against the working directory.
        String picture = System.getProperty("start.picture", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture);
    }

    private static ListView findList(View view) {
        // isShown is false if the view or any ancestor is not visible, so lists in hidden parts of
        // the screen are passed over.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects into out and returns it. A TextView adds its own text only when shown; a hidden
     * group is still walked, but its children then fail the isShown check and add nothing.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
