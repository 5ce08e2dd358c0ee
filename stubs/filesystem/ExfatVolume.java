// Stand-in for an exFAT reader, which no served package provides. It says it is exFAT and gives
// the size and cluster size from the exFAT boot sector; its root folder lists nothing.
package filesystem;

import app.vfs.FsNode;
import app.vfs.Volume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ExfatVolume implements Volume {
    private final long totalSize;
    private final int clusterSize;

    public ExfatVolume(ByteBuffer bootSector) {
        // Volume length in sectors at 0x48; log2 of bytes per sector at 0x6C, of sectors per cluster at 0x6D
        int sectorShift = bootSector.get(0x6C);
        totalSize = bootSector.getLong(0x48) << sectorShift;
        clusterSize = 1 << (sectorShift + bootSector.get(0x6D));
    }

    @Override
    public FsNode getRoot() {
        return new FsNode() {
            public ArrayList getDirectories() {
                return new ArrayList();
            }

            public FsNode[] listChildren() {
                return new FsNode[0];
            }

            public String getName() {
                return "";
            }

            public boolean isDirectory() {
                return true;
            }

            public long getSize() {
                return 0;
            }

            public void readAt(long offset, ByteBuffer buffer) throws IOException {
                throw new IOException("The root folder has no data");
            }

            public void loadRecord() {
            }

            public void prepareRuns() {
            }

            public ArrayList getFiles() {
                return new ArrayList();
            }

            public void close() {
            }
        };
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
