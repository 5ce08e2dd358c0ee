/*
 * Serves a MediaStore from one in-memory SQLite table. Each row's kind column holds the volume and
 * kind taken from its URI, so every query, update and delete is confined to rows of the URI's
 * collection. Inserts give each new row a temp file as _data, which openFile then opens, so the
 * app reads and writes real bytes. Tests read rows back with row() and see what the app asked to
 * delete in deleteRequested.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the MediaStore (authority "media"), which Robolectric lacks, as one SQLite table of
 * rows whose _data points at real files; an inserted row gets a new temp file, deleted when the
 * JVM ends. URIs are content://media/volume/kind[/media][/id]; "kind" holds a row's volume/kind.
 */
public class MediaProvider extends ContentProvider {
    /**
     * SQLiteDatabase.create(null) makes an in-memory database, so each provider instance starts
     * empty.
     */
    public final SQLiteDatabase db = SQLiteDatabase.create(null);
    /**
     * Filled by call with every URI the app asked to delete; the rows themselves are left in
     * place.
     */
    public final List<Uri> deleteRequested = new ArrayList<>();

    @Override public boolean onCreate() {
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, bucket_id INTEGER, "
                + "bucket_display_name TEXT, _data TEXT, _display_name TEXT, relative_path TEXT, "
                + "mime_type TEXT, _size INTEGER, is_pending INTEGER)");
        return true;
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1);
    }

    /** The selection arguments of the one row a URI names. */
    private static String[] item(Uri uri) {
        // The id is the URI's last segment, so the URI must end in a row id.
        return new String[] {kind(uri), uri.getLastPathSegment()};
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The kind takes the first placeholder, and the caller's arguments shift one place along.
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = kind(uri);
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        // E.g. the selection "_id=?" with args {"7"} runs "kind=? AND (_id=?)" with {kind, "7"}.
        return db.query("files", projection, "kind=?" + (selection == null ? "" : " AND (" + selection + ")"),
                all, null, null, sort);
    }

    /** The row of the collection with the given id, with its kind and _data. */
    public ContentValues row(Uri collection, long id) {
        try (Cursor c = query(collection, null, "_id=?", new String[] {"" + id}, null)) {
            // A missing row fails the test, naming the id and collection.
            assertTrue("no row " + id + " in " + collection, c.moveToFirst());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    @Override public Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(collection));
        try {
            File file = File.createTempFile("media", null);
            file.deleteOnExit();
            row.put("_data", file.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The new row id is appended to the collection URI, giving the item URI the app then uses.
        return ContentUris.withAppendedId(collection, db.insert("files", null, row));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // stringForQuery throws when no row matches, so opening an unknown item fails.
        String data = DatabaseUtils.stringForQuery(db, "SELECT _data FROM files WHERE kind=? AND _id=?", item(uri));
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The selection and its arguments are ignored; the URI alone picks the row.
        return db.update("files", values, "kind=? AND _id=?", item(uri));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", "kind=? AND _id=?", item(uri));
    }

    /** MediaStore.createDeleteRequest: the system answers with a PendingIntent for its confirmation screen. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Any other method fails the test.
        assertEquals("create_delete_request", method);
        ClipData clip = extras.getParcelable("clip_data");
        for (int i = 0; i < clip.getItemCount(); i++) deleteRequested.add(clip.getItemAt(i).getUri());
        Bundle out = new Bundle();
        Intent confirm = new Intent("android.provider.action.DELETE_REQUEST");
        confirm.setClipData(clip);
        // The PendingIntent is returned under "result", carrying the same clip; FLAG_IMMUTABLE is
        // required on newer API levels.
        out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    @Override public String getType(Uri uri) { return null; }
}
