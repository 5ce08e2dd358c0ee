/*
 * Holds one entry of a file list: an id, a content Uri, a display name, a path, a size text and a
 * MIME type, plus folder and category flags. Values are set through the static factory and read
 * back through getters. The MIME type is stored but has no getter.
 */
package app.storage;

import android.net.Uri;

public class FileEntry {
    private Uri uri;
    private long id;
    private String displayName, path, sizeText, mimeType;
    private boolean folder, category;

    /**
     * Arguments are stored as given, with no null checks, so the getters can return null for uri,
     * names, path or size text.
     */
    public static FileEntry of(long id, Uri uri, String displayName, String path, boolean category, boolean folder, String sizeText, String mimeType) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.id = id;
        fileEntry.uri = uri;
        fileEntry.displayName = displayName;
        fileEntry.path = path;
        fileEntry.category = category;
        fileEntry.folder = folder;
        fileEntry.sizeText = sizeText;
        fileEntry.mimeType = mimeType;
        return fileEntry;
    }

    public Uri getUri() {
        return uri;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isCategory() {
        return category;
    }

    public String getSizeText() {
        return sizeText;
    }


}
