package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Raw bytes of a volume, addressed from its first byte.
 */
public interface ByteSource {
    /**
     * Fills dst from its position to its limit with the bytes that start at byteOffset, at any
     * alignment. Bytes past the end of the volume read as zeros (readers may read ahead).
     */
    void read(long byteOffset, ByteBuffer dst) throws IOException;
}
