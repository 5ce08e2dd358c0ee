/*
 * Robolectric tests of the photo viewer activity and of the ImageLoader that fills its pages. The
 * first test writes three images of different sizes to a temporary folder and opens the viewer by
 * its intent action. It then checks that the pager opens on the chosen position, that the page
 * carries the right label, and that the page finally shows the bitmap of that file. The second
 * test drives ImageLoader directly, with HTTP loads held open by a silent local socket, to check
 * two things: local loads still complete, and a view given a newer path keeps the newer image.
 * Both tests poll the main looper, because decoded bitmaps are posted back from loader threads.
 */
package com.caldeto.showimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caldeto.usbotgtrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PhotoViewerTrialActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a solid red w by h bitmap at quality 90 in the given format and returns its absolute
     * path; the sizes differ per file so a test can tell which file a view shows by its dimensions
     * alone.
     */
    private String image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(format, 90, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void opensTheChosenPhotoOfTheListWithItsPosition() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image("a.png", 30, 20, Bitmap.CompressFormat.PNG));
        paths.add(image("b.jpg", 40, 10, Bitmap.CompressFormat.JPEG));
        paths.add(image("c.png", 10, 50, Bitmap.CompressFormat.PNG));
        Application app = RuntimeEnvironment.getApplication();
        // As LocalStorageFragment opens it.
        Intent i = new Intent("com.caldeto.showimage.PhotoViewerTrialActivity");
        i.setPackage(app.getPackageName());
        i.putExtra("strIsUsbDevice", 0);
        i.putExtra("strIsMediaStore", 0);
        // Position 1 is zero-based, so the second path, the 40x10 JPEG, is the one expected; the
        // page label numbers it as " (2/3)".
        i.putExtra("strSelectedPhotoPosition", 1);
        i.putStringArrayListExtra("strAllPhotoFileNamesArray", paths);
        // Resolving the action first makes the test also fail if the manifest stops mapping this
        // action to the viewer.
        assertEquals(PhotoViewerTrialActivity.class.getName(),
                app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        PhotoViewerTrialActivity activity = Robolectric.buildActivity(PhotoViewerTrialActivity.class, i).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The pager keeps neighbouring pages as children in no fixed order, so the chosen page is
        // found by its position label rather than by child index.
        for (int n = 0; n < pager.getChildCount(); n++) {
            View child = pager.getChildAt(n);
            if (" (2/3)".equals(((TextView) child.findViewById(R.id.photo_name_position)).getText().toString())) {
                page = child;
            }
        }
        assertNotNull(page);
        assertEquals(View.GONE, page.findViewById(R.id.app_title_textview).getVisibility());

        // The loader decodes on its own threads and posts the bitmap back to the main thread.
        TouchImageView image = page.findViewById(R.id.imgDisplay);
        // Up to 200 rounds of 10 ms, about two seconds, each idling the main looper so the posted
        // bitmap gets set on the view.
        for (int n = 0; n < 200 && !(image.getDrawable() instanceof BitmapDrawable); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 40 by 10 matches b.jpg only, showing the view holds the bitmap decoded from the selected
        // path.
        assertEquals(40, shown.getWidth());
        assertEquals(10, shown.getHeight());
    }

    /**
     * Loads over HTTP wait on a server that never answers, so the five loader threads stay busy
     * while later loads queue; closing the server ends them with no image.
     */
    @Test
    public void eachLoadKeepsItsOwnKindAndOnlyAViewsLatestPathIsShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView[] views = new ImageView[7];
        for (int n = 0; n < views.length; n++) {
            views[n] = new ImageView(activity);
        }
        String local = image("a.png", 30, 20, Bitmap.CompressFormat.PNG);
        ImageLoader loader = new ImageLoader();
        // The socket accepts connections on loopback but never reads or replies, so each remote
        // load blocks until the socket is closed when this block ends.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String remote = "http://localhost:" + silent.getLocalPort() + "/b.png";
            for (int n = 0; n < 4; n++) {
                loader.display(remote, R.mipmap.ic_launcher, views[n], true, false, null);
            }
            // Views[0] is displayed again with a local file while its remote load still waits.
            loader.display(local, R.mipmap.ic_launcher, views[0], false, false, null);
            // Four loader threads are blocked on the remote loads, so this local load must finish
            // on the one left free.
            waitForDrawable(views[0]);
            loader.display(remote, R.mipmap.ic_launcher, views[4], true, false, null);
            loader.display(local, R.mipmap.ic_launcher, views[5], false, false, null);
            // By now all five threads are busy, so the local load of views[5] and this remote load
            // wait in the queue until the socket closes.
            loader.display(remote, R.mipmap.ic_launcher, views[6], true, false, null);
        }
        for (ImageView v : views) {
            waitForDrawable(v);
        }
        // The extra pause and idle let any late result of the older remote load of views[0]
        // arrive, so the next assertion shows it did not replace the local image.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Width 30 is a.png: both views that were last given the local path keep its bitmap.
        assertEquals(30, ((BitmapDrawable) views[0].getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) views[5].getDrawable()).getBitmap().getWidth());
    }

    private static void waitForDrawable(ImageView v) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; on timeout it returns quietly and the
        // caller's assertion reports the failure.
        for (int n = 0; n < 500 && v.getDrawable() == null; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
