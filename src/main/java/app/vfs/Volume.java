package app.vfs;

/**
 * A mounted file system volume.
 */
public interface Volume {
    /** Returns the root folder. */
    FsNode getRoot();

    /** Returns the volume size in bytes. */
    long getTotalSize();

    /** Returns true when the volume cannot be read. */
    boolean isLocked();

    /** Returns true when the volume holds the expected file system. */
    boolean isValid();

    /** Returns the cluster size in bytes. */
    int getClusterSize();

    /** Returns true for an NTFS volume. */
    boolean isNtfs();

    /** Returns true for an exFAT volume. */
    boolean isExfat();
}
