// Part of the stand-in for the USB mass-storage library (see usb.UsbVolume): a FAT file or folder
// from fat32-lib, as an app.vfs.FsNode.
package filesystem;

import app.storage.MediaUtils;
import app.vfs.FsNode;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A file or folder of a FAT volume. As with app.fs.FolderEntry, listChildren leaves out hidden
 * entries and fills getImageFiles with the image children and getAudioFiles with the audio children.
 */
public class FatNode implements FsNode {
    /** The directory entry; null for the root. */
    private final FsDirectoryEntry entry;
    /** The root's directory; null for the others, which get theirs from the entry. */
    private final FsDirectory rootDirectory;
    private FsFile file;
    private long size;
    private ArrayList imageFiles;
    private ArrayList audioFiles;

    FatNode(FsDirectoryEntry entry, FsDirectory rootDirectory) {
        this.entry = entry;
        this.rootDirectory = rootDirectory;
    }

    @Override
    public ArrayList getAudioFiles() {
        return audioFiles;
    }

    @Override
    public FsNode[] listChildren() throws IOException {
        FsDirectory directory = entry == null ? rootDirectory : entry.getDirectory();
        ArrayList children = new ArrayList();
        imageFiles = new ArrayList();
        audioFiles = new ArrayList();
        for (FsDirectoryEntry childEntry : directory) {
            String name = childEntry.getName();
            if (name.equals(".") || name.equals("..") || ((FatLfnDirectoryEntry) childEntry).isHiddenFlag()) {
                continue;
            }
            FatNode child = new FatNode(childEntry, null);
            if (!childEntry.isDirectory()) {
                child.loadRecord();
            }
            children.add(child);
            if (MediaUtils.isImageFile(name)) {
                imageFiles.add(child);
            }
            if (MediaUtils.isAudioFile(name)) {
                audioFiles.add(child);
            }
        }
        return (FsNode[]) children.toArray(new FsNode[0]);
    }

    @Override
    public String getName() {
        return entry == null ? "" : entry.getName();
    }

    @Override
    public boolean isDirectory() {
        return entry == null || entry.isDirectory();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void readAt(long offset, ByteBuffer buffer) throws IOException {
        file.read(offset, buffer);
    }

    @Override
    public void loadRecord() throws IOException {
        file = entry.getFile();
        size = file.getLength();
    }

    @Override
    public void prepareRuns() throws IOException {
        if (file == null) {
            loadRecord();
        }
    }

    @Override
    public ArrayList getImageFiles() {
        return imageFiles;
    }

    @Override
    public void close() {
        // fat32-lib holds no handle per file: nothing to release
    }
}
