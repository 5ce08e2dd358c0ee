package app.vfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A file or folder of a volume.
 */
public interface FsNode {
    /** Returns the audio children found by the last listChildren. */
    ArrayList getAudioFiles();

    /** Lists the children of a folder. */
    FsNode[] listChildren() throws IOException;

    /** Returns the name. */
    String getName();

    /** Returns true when this is a folder. */
    boolean isDirectory();

    /** Returns the size in bytes. */
    long getSize();

    /** Fills buffer from its position to its limit with the file bytes that start at offset. */
    void readAt(long offset, ByteBuffer buffer) throws IOException;

    /** Loads the size and storage mode. */
    void loadRecord() throws IOException;

    /** Loads what readAt needs. */
    void prepareRuns() throws IOException;

    /** Returns the image children found by the last listChildren. */
    ArrayList getImageFiles();

    /** Releases the node. */
    void close();
}
