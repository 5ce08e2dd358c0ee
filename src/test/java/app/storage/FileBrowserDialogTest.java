/*
 * Drives the folder picker dialog under Robolectric over a temporary folder tree: the heading,
 * which rows appear, moving into and out of folders, a folder that vanishes while open, the shown
 * path, and the copy button handing the chosen folder to the target fragment.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands where the storage fragments stand: the picker's target fragment. */
    public static class Host extends Fragment implements FileBrowserDialog.OnPathSelectedListener {
        String picked;

        @Override
        public void onPathSelected(String path) {
            picked = path;
        }
    }

    /**
     * Each row is inflated through the adapter, as the list would do, and its name view is read
     * back.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            View row = list.getAdapter().getView(n, null, list);
            names.add(((TextView) row.findViewById(R.id.file_view_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsFoldersGoesIntoOneAndReportsIt() throws Exception {
        File root = tmp.newFolder("card");
        assertTrue(new File(root, "Music/Rock").mkdirs() && new File(root, "DCIM").mkdir()
                && new File(root, ".thumbs").mkdir() && new File(root, "a.txt").createNewFile());
        // The picker starts here, as the first listing shows this folder's contents.
        MyApplication.setCurrentPath(root.getAbsolutePath());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        // commitNow attaches the host at once, so it can be the dialog's target.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // As the storage fragments open it: copy, not the local storage root, answer to the target.
        FileBrowserDialog dialog = FileBrowserDialog.newInstance("a.txt", 0L, true, false);
        dialog.setTargetFragment(host, 0);
        dialog.show(activity.getSupportFragmentManager(), "picker");
        // Idling the main looper runs the pending show transaction, so the dialog's view exists.
        shadowOf(Looper.getMainLooper()).idle();

        View view = dialog.getView();
        assertEquals(activity.getString(R.string.filebrowser_heading_saveto),
                ((TextView) view.findViewById(R.id.filebrowser_title)).getText().toString());
        ListView list = view.findViewById(android.R.id.list);
        // The file a.txt and the hidden .thumbs get no row, and the start folder has no ".." row.
        assertEquals(Arrays.asList("DCIM", "Music"), rows(list));

        // Position 1 is Music, which lists ".." ahead of its child folder.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("..", "Rock"), rows(list));
        // A folder that cannot be listed (here removed meanwhile) shows only "..", which leads back.
        assertTrue(new File(root, "Music/Rock").delete());
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(".."), rows(list));
        // ".." from the missing Rock returns to Music, now empty, so again only ".." is listed.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(".."), rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("DCIM", "Music"), rows(list));
        list.performItemClick(null, 1, 1);
        TextView path = view.findViewById(R.id.filebrowser_storagepath);
        // The shown path ends in a separator, while the path reported on copy below does not.
        assertEquals(new File(root, "Music").getAbsolutePath() + File.separator, path.getText().toString());

        view.findViewById(R.id.filebrowser_copy).performClick();
        assertEquals(new File(root, "Music").getAbsolutePath(), host.picked);
    }
}
