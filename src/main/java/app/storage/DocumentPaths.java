/*
 * Maps a java.io.File path below the app's current storage root onto a Storage Access Framework
 * document tree, one path segment at a time. Each method strips the root prefix and its separator,
 * splits the rest on the separator, and looks up each piece under the previous document with
 * findFile. createFileAt and createDirsAt create missing pieces as they go, while
 * findDeepestDocument stops at the first missing one. All three return null when MyApplication
 * holds no current root.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.caldeto.usbotgtrial.MyApplication;

import java.io.File;

public abstract class DocumentPaths {
    /** Walks the path of the file below the current storage root, creating missing folders and the file itself. */
    public static DocumentFile createFileAt(File file, Uri treeUri, Context ctx) {
        String currentPath = MyApplication.getCurrentPath();
        if (currentPath == null) return null;

        // The file must lie below currentPath: with root /mnt/usb and file /mnt/usb/a/b.txt, the
        // pieces are a and b.txt.
        String filePath = file.getAbsolutePath().substring(currentPath.length()+1);
        DocumentFile dest = DocumentFile.fromTreeUri(ctx, treeUri);
        String[] pieces = filePath.split(File.separator);

        for (int i = 0; i < pieces.length; i++) {
            DocumentFile find = dest.findFile(pieces[i]);
            if (find == null) {
                // Every piece but the last becomes a folder, and the last is created as a binary
                // file.
                if (i < pieces.length - 1) {
                    dest = dest.createDirectory(pieces[i]);
                } else {
                    dest = dest.createFile("application/octet-stream", pieces[i]);
                }
            } else {
                dest = find;
            }
        }

        return dest;
    }

    /**
     * Works like createFileAt, but every missing piece, the last one included, is created as a
     * folder.
     */
    public static DocumentFile createDirsAt(File file, Uri treeUri, Context ctx) {
        String currentPath = MyApplication.getCurrentPath();
        if (currentPath == null) return null;

        String filePath = file.getAbsolutePath().substring(currentPath.length()+1);
        DocumentFile dest = DocumentFile.fromTreeUri(ctx, treeUri);
        String[] pieces = filePath.split(File.separator);

        for (int i = 0; i < pieces.length; i++) {
            DocumentFile find = dest.findFile(pieces[i]);
            if (find == null) {
                dest = dest.createDirectory(pieces[i]);
            } else {
                dest = find;
            }
        }

        return dest;
    }

    public static DocumentFile findDeepestDocument(File file, Uri treeUri, Context ctx) {
        String currentPath = MyApplication.getCurrentPath();
        if (currentPath == null) return null;

        // The root itself maps straight to the tree document, because stripping the prefix from it
        // would leave no path to split.
        if (currentPath.equalsIgnoreCase(file.getAbsolutePath())) {
            return DocumentFile.fromTreeUri(ctx, treeUri);
        }

        String filePath = file.getAbsolutePath().substring(currentPath.length()+1);
        DocumentFile dest = DocumentFile.fromTreeUri(ctx, treeUri);
        String[] pieces = filePath.split(File.separator);

        for (int i = 0; i < pieces.length; i++) {
            DocumentFile find = dest.findFile(pieces[i]);
            // When a piece is missing, the nearest existing ancestor document is returned.
            if (find == null) break;
            dest = find;
        }

        return dest;
    }

    public static boolean uriExists(Uri uri, Context ctx) {
        if (uri == null) return false;
        DocumentFile df = DocumentFile.fromTreeUri(ctx, uri);
        if (df == null) return false;
        return df.exists();
    }
}
