package app.storage;

import android.net.Uri;

/**
 * Built only through the static of factory. There are no setters, so an entry does not change
 * after it is made.
 */
public class FileEntry {
    private Uri uri;
    private long size;
    private String displayName, path, mimeType, summary;
    private boolean writable, readable;

    /**
     * Arguments are stored as given, with no null checks, so the getters can return null for uri,
     * names, path or MIME type.
     */
    public static FileEntry of(long size, Uri uri, String displayName, String path, boolean isDir, boolean writable, String mimeType, String summary) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.size = size;
        fileEntry.uri = uri;
        fileEntry.displayName = displayName;
        fileEntry.path = path;
        fileEntry.readable = isDir;
        fileEntry.writable = writable;
        fileEntry.mimeType = mimeType;
        fileEntry.summary = summary;
        return fileEntry;
    }

    public Uri getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isReadable() {
        return readable;
    }

    public String getMimeType() {
        return mimeType;
    }


}
