// Part of the stand-in for the USB mass-storage library (see usb.UsbVolume): a read-only exFAT
// reader, which no served package provides. It lists folders from their directory entry sets and
// reads files through the FAT chain or, for NoFatChain files, the contiguous run.
package filesystem;

import app.io.ByteSource;
import app.storage.MediaUtils;
import app.vfs.FsNode;
import app.vfs.Volume;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** An exFAT volume of a partition, read through the partition's bytes. */
public class ExfatVolume implements Volume {
    private final ByteSource source;
    private final long totalSize;
    private final int clusterSize;
    private final long fatOffset;
    private final long heapOffset;
    private final Node root;

    public ExfatVolume(ByteSource source, ByteBuffer bootSector) {
        this.source = source;
        // Volume length in sectors at 0x48; log2 of bytes per sector at 0x6C, of sectors per cluster at 0x6D
        int sectorShift = bootSector.get(0x6C);
        totalSize = bootSector.getLong(0x48) << sectorShift;
        clusterSize = 1 << (sectorShift + bootSector.get(0x6D));
        // FAT offset at 0x50 and cluster heap offset at 0x58, in sectors; root folder cluster at 0x60
        fatOffset = (bootSector.getInt(0x50) & 0xFFFFFFFFL) << sectorShift;
        heapOffset = (bootSector.getInt(0x58) & 0xFFFFFFFFL) << sectorShift;
        // The root has no stream extension: its length is that of its FAT chain
        root = new Node("", true, bootSector.getInt(0x60) & 0xFFFFFFFFL, Long.MAX_VALUE, false);
    }

    /**
     * A file or folder. As with app.fs.FolderEntry, listChildren leaves out hidden entries and
     * fills getImageFiles with the image children and getAudioFiles with the audio children.
     */
    private class Node implements FsNode {
        private final String name;
        private final boolean directory;
        private final long firstCluster;
        private final long size;
        /** True when the clusters are one run and the FAT does not chain them (NoFatChain). */
        private final boolean contiguous;
        private ArrayList<Long> clusters;
        private ArrayList imageFiles;
        private ArrayList audioFiles;

        Node(String name, boolean directory, long firstCluster, long size, boolean contiguous) {
            this.name = name;
            this.directory = directory;
            this.firstCluster = firstCluster;
            this.size = size;
            this.contiguous = contiguous;
        }

        @Override
        public ArrayList getAudioFiles() {
            return audioFiles;
        }

        @Override
        public FsNode[] listChildren() throws IOException {
            prepareRuns();
            ByteBuffer entries = ByteBuffer.allocate(clusters.size() * clusterSize).order(ByteOrder.LITTLE_ENDIAN);
            readAt(0, entries);
            ArrayList children = new ArrayList();
            imageFiles = new ArrayList();
            audioFiles = new ArrayList();
            // 32-byte entries up to the 0x00 that ends the folder. A file entry (0x85: secondary
            // count at 1, attributes at 4) is followed by its stream extension (flags at 1, name
            // length at 3, first cluster at 0x14, data length at 0x18) and its file name entries
            // (15 UTF-16 characters at 2); other entry types are skipped.
            for (int at = 0; at < entries.limit() && entries.get(at) != 0; at += 32) {
                if ((entries.get(at) & 0xFF) != 0x85) {
                    continue;
                }
                int attributes = entries.getShort(at + 4);
                int stream = at + 32;
                at += 32 * (entries.get(at + 1) & 0xFF);
                if ((attributes & 0x02) != 0) {
                    continue;
                }
                char[] childName = new char[entries.get(stream + 3) & 0xFF];
                for (int i = 0; i < childName.length; i++) {
                    childName[i] = entries.getChar(stream + 32 * (1 + i / 15) + 2 + 2 * (i % 15));
                }
                Node child = new Node(new String(childName), (attributes & 0x10) != 0,
                        entries.getInt(stream + 0x14) & 0xFFFFFFFFL, entries.getLong(stream + 0x18),
                        (entries.get(stream + 1) & 0x02) != 0);
                children.add(child);
                if (MediaUtils.isImageFile(child.name)) {
                    imageFiles.add(child);
                }
                if (MediaUtils.isAudioFile(child.name)) {
                    audioFiles.add(child);
                }
            }
            return (FsNode[]) children.toArray(new FsNode[0]);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public void readAt(long offset, ByteBuffer buffer) throws IOException {
            // Cluster by cluster; cluster 2 is the first of the heap
            for (long at = offset; buffer.hasRemaining() && at < size; ) {
                int within = (int) (at % clusterSize);
                int count = (int) Math.min(Math.min(buffer.remaining(), clusterSize - within), size - at);
                int limit = buffer.limit();
                ((Buffer) buffer).limit(buffer.position() + count);
                source.read(heapOffset + (clusters.get((int) (at / clusterSize)) - 2) * clusterSize + within, buffer);
                ((Buffer) buffer).limit(limit);
                at += count;
            }
        }

        @Override
        public void loadRecord() {
            // The size comes with the folder's entries
        }

        @Override
        public void prepareRuns() throws IOException {
            if (clusters != null) {
                return;
            }
            // The clusters that hold size bytes: a run from the first, or its chain in the FAT
            // (u32 entries, 0xFFFFFFF8 and above end it)
            clusters = new ArrayList<>();
            ByteBuffer entry = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            long cluster = firstCluster;
            for (long held = 0; held < size && cluster < 0xFFFFFFF8L; held += clusterSize) {
                clusters.add(cluster);
                if (contiguous) {
                    cluster++;
                } else {
                    ((Buffer) entry).clear();
                    source.read(fatOffset + 4 * cluster, entry);
                    cluster = entry.getInt(0) & 0xFFFFFFFFL;
                }
            }
        }

        @Override
        public ArrayList getImageFiles() {
            return imageFiles;
        }

        @Override
        public void close() {
            // No handle is held per file: nothing to release
        }
    }

    @Override
    public FsNode getRoot() {
        return root;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getClusterSize() {
        return clusterSize;
    }

    @Override
    public boolean isNtfs() {
        return false;
    }

    @Override
    public boolean isExfat() {
        return true;
    }
}
