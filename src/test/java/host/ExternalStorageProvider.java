/*
 * Maps each document id to a file below one static root folder and answers DocumentsContract's
 * queries, its create, rename and delete calls, and its file opens, all on real files. register
 * sets the root and installs the provider under the system authority, returning the tree URI the
 * tests hand to the app. fill then installs the Full subclass over the same authority, so later
 * opens go to /dev/full while queries still see the real folder. Every result URI is rebuilt from
 * a file by relativising it against the root, so ids round-trip through file and uri.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Test helper: the system's external-storage documents provider, which Robolectric lacks, over a
 * real folder standing for a removable volume (a microSD card, a drive). It answers the queries,
 * calls and file opens that DocumentFile and DocumentsContract make. Document ids are "VOLUME:"
 * plus the path below the volume.
 */
public class ExternalStorageProvider extends ContentProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    /**
     * Static so that the Full provider built by fill serves the same folder; register must run
     * before any query or call.
     */
    private static File root;

    /** Serves the volume and returns the tree URI the system picker gives for a folder on it ("" = root). */
    public static Uri register(File volume, String folder) {
        root = volume;
        // Building it under the system authority lets DocumentFile and ContentResolver calls from
        // the app reach this provider.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create("com.android.externalstorage.documents");
        // A folder of "" gives the id "VOLUME:", which file maps to the volume root.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "VOLUME:" + folder);
    }

    /** Fills the volume served: from now on a document still opens, and no write to it fits. */
    public static void fill() {
        // Built under the same authority again, so this provider takes the place of the one
        // register built.
        Robolectric.buildContentProvider(Full.class).create("com.android.externalstorage.documents");
    }

    /** The provider of a full volume: every document opens onto /dev/full, where each write fails. */
    public static class Full extends ExternalStorageProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored, and since the root stays set, queries still list the
            // real files.
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // The part of the id after the first colon is the path below the root:
        // "VOLUME:Music/a.mp3" maps to root/Music/a.mp3, and "VOLUME:" to the root itself.
        return new File(root, id.substring(id.indexOf(':') + 1));
    }

    private static Uri uri(Uri tree, File f) {
        // The inverse of file: root/Music/a.mp3 becomes "VOLUME:Music/a.mp3", and the root itself
        // becomes "VOLUME:".
        return DocumentsContract.buildDocumentUriUsingTree(tree, "VOLUME:" + root.toPath().relativize(f.toPath()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection means the full column set; MatrixCursor's add by column name skips
        // columns the projection leaves out.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File f = file(uri);
        // A URI ending in "children" lists the folder's entries; any other URI describes the
        // document itself.
        File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[] {f};
        for (File row : rows != null ? rows : new File[0]) {
            // A missing document yields an empty cursor rather than a row, so a deleted or
            // never-created file reads as absent.
            if (row.exists()) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri(uri, row)))
                        .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                        .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE)
                        .add(Document.COLUMN_SIZE, row.length());
            }
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File f = file(document);
        File result = f;
        if (method.equals("android:createDocument")) {
            result = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A folder is made when the requested MIME type is the directory type; otherwise
                // an empty file is created.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? result.mkdir() : result.createNewFile();
                if (!made) {
                    // A name already taken makes mkdir or createNewFile return false, and the null
                    // result reaches the caller as a failed create.
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        } else if (method.equals("android:renameDocument")) {
            // The new name stays in the same parent folder.
            result = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
            f.renameTo(result);
        } else if (method.equals("android:deleteDocument")) {
            delete(f);
        } else {
            throw new UnsupportedOperationException(method);
        }
        Bundle out = new Bundle();
        // The answer carries the URI of the created, renamed or deleted document, rebuilt under
        // the caller's tree.
        out.putParcelable(DocumentsContract.EXTRA_URI, uri(document, result));
        return out;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        // Children are deleted first, since File.delete fails on a non-empty folder.
        f.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
