/*
 * Presents one NTFS folder or file as an FsNode by reading 1024-byte MFT records through
 * SectorReader. readChildren scans a folder's 0x90 and 0xA0 index attributes into a cached list of
 * EntryRecords. listChildren wraps each of them in a new FolderEntry, loads file sizes and sorts
 * the names into image and audio lists. For a file, loadRecord sets the size and storage mode, and
 * prepareRuns must run before readAt, because it fills either the resident dataBuffer or the
 * runList and runCounts that readRange walks. When a record carries attribute type 0x20,
 * findAttributeRecord and collectDataRecords first find the other records that hold the needed
 * attributes.
 */
package app.fs;

import app.io.ByteSource;
import app.storage.MediaUtils;
import app.vfs.FsNode;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry node that can describe both files and directories.
 */
public class FolderEntry implements FsNode {
    /** Storage descriptor. */
    private ByteSource source;
    /** Volume metadata. */
    private VolumeHeader header;
    /** Cached child entries. */
    private List children;
    /** Sector reader for entry records. */
    private SectorReader sectorReader;
    /** True when the data lives in runs instead of inside the record. */
    private boolean nonResident;
    /** Numbers of the records that hold the $DATA attribute. */
    private List dataRecordNumbers;
    /** Logical size. */
    private long size;
    /** Runs from last parse. */
    private List runs;
    /** Data buffer for resident entries. */
    private ByteBuffer dataBuffer;
    /** All runs for non-resident entries. */
    private List runList;
    /** Run counts per attribute. */
    private List runCounts;
    /** Backing entry record. */
    private EntryRecord entry;
    /** Image file children. */
    private ArrayList imageFiles;
    /** Audio file children. */
    private ArrayList audioFiles;

    /** Constructs the entry. */
    public FolderEntry(ByteSource source, VolumeHeader header, FolderEntry parent) {
        // Store volume references.
        this.source = source;
        // source and header are passed unchanged to every child made by listChildren, so one image
        // and one set of sector sizes serve the whole tree.
        this.header = header;
        // Allocate child storage.
        children = new ArrayList();
        // Create sector reader.
        sectorReader = new SectorReader(source, header);
        // Initialize fields.
        nonResident = false;
        // A new node counts as resident, with size 0 and no buffers. dataBuffer and runList stay
        // null until prepareRuns fills them, so readAt depends on prepareRuns having run first.
        dataRecordNumbers = null;
        size = 0;
        runs = null;
        dataBuffer = null;
        runList = null;
        runCounts = null;
        // entry stays null on the root built by open, and readChildren then falls back to record
        // 5. getName, isDirectory, loadRecord and prepareRuns all dereference entry, so they need
        // a node made through create.
        entry = null;
        imageFiles = null;
        audioFiles = null;
    }

    /** Creates a child entry. */
    public static FolderEntry create(EntryRecord entryRecord, ByteSource source, VolumeHeader header, FolderEntry parent) {
        // Create instance.
        FolderEntry result = new FolderEntry(source, header, parent);
        // Store entry record.
        result.entry = entryRecord;
        // Nothing is read here: the child gets its own empty cache and fields, and it stays
        // unparsed until listChildren, loadRecord or prepareRuns is called on it.
        return result;
    }

    /** Creates the root entry. */
    public static FolderEntry open(ByteSource source, VolumeHeader header) throws IOException {
        // Create instance.
        FolderEntry result = new FolderEntry(source, header, null);
        // Read root children.
        result.readChildren(source, header, true);
        // Only the root reads its children eagerly. root=true forces record 5, and because the
        // cache is now filled, the first listChildren call returns without a second scan.
        return result;
    }

    /** Returns audio files. */
    @Override
    public ArrayList getAudioFiles() {
        // null until listChildren has run once. After that it is the same list object every time,
        // and each later listChildren call clears and refills it in place.
        if (audioFiles != null) {
            return audioFiles;
        }
        return null;
    }

    /** Lists child nodes. */
    @Override
    public FsNode[] listChildren() throws IOException {
        // Populate children.
        readChildren(source, header, false);
        // Allocate result.
        FsNode[] result = new FsNode[children.size()];
        // Reset image files.
        if (imageFiles != null) {
            // Clearing the list instead of replacing it keeps a list handed out earlier by
            // getImageFiles in step with the newest listing.
            imageFiles.clear();
        } else {
            imageFiles = new ArrayList();
        }
        // Reset audio files.
        if (audioFiles != null) {
            // Same in-place reset for the audio list.
            audioFiles.clear();
        } else {
            audioFiles = new ArrayList();
        }
        // Convert children.
        for (int i = 0; i < children.size(); i++) {
            // Get entry record.
            EntryRecord record = (EntryRecord) children.get(i);
            // Create node.
            result[i] = create(record, source, header, this);
            // Load size if needed.
            if (!record.isDirectory()) {
                // Only files get loadRecord, which costs at least one extra record read per file,
                // so their sizes are known right after listing; directory nodes keep size 0.
                // Nothing here calls prepareRuns, so the new nodes are not yet ready for readAt.
                result[i].loadRecord();
            }
            // Add to image list.
            if (MediaUtils.isImageFile(result[i].getName())) {
                // Classification goes by name only, and the two checks are independent, so a name
                // accepted by both MediaUtils tests is added to both lists.
                imageFiles.add(result[i]);
            }
            // Add to audio list.
            if (MediaUtils.isAudioFile(result[i].getName())) {
                audioFiles.add(result[i]);
            }
        }
        // One node per cached EntryRecord, in cache order. Every call builds fresh FolderEntry
        // objects, so state loaded on nodes from an earlier call is not carried over.
        return result;
    }

    /** Returns the name. */
    @Override
    public String getName() {
        return entry.getName();
    }

    /** Returns true when directory. */
    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    /** Returns the size. */
    @Override
    public long getSize() {
        // 0 until loadRecord, prepareRuns or setSize sets it; folders listed by listChildren keep
        // 0. readAt's resident branch uses it as its upper bound.
        return size;
    }

    /** Reads file data into buffer. */
    @Override
    public synchronized void readAt(long offset, ByteBuffer buffer) throws IOException {
        // Handle resident data.
        if (!nonResident) {
            // Copy resident data into buffer.
            for (long i = offset; i < size && i < dataBuffer.limit() && buffer.hasRemaining(); i++) {
                // Copy byte to buffer.
                buffer.put(dataBuffer.get((int) i));
            }
        } else if (nonResident) {
            // Read range from runs.
            readRange(offset, buffer);
        }
    }

    /** Loads size and storage mode from the entry. */
    @Override
    public void loadRecord() throws IOException {
        // Read the entry header record.
        long recordNumber = entry.getRecordNumber();
        // Allocate buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Read the record.
        sectorReader.readRecord(recordNumber, buffer);
        // Set byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Parse the record.
        Record record = Record.parseRecord(0x0020, buffer);
        // Track if record exists.
        boolean hasRecord = record != null;
        // Handle record absence.
        if (!hasRecord) {
            // Parse data chain.
            EntryChain chain = EntryChain.parseChain(0x0080, buffer);
            // Require chain.
            if (chain == null) {
                // The record holds neither a 0x20 entry nor a 0x80 chain, so size and nonResident
                // keep their earlier values.
                return;
            }
            // Read record data.
            Record recordData = chain.record;
            // Handle record type.
            switch (recordData.flag) {
                // Flag 0 means the value is stored inside the record, and its length is
                // attr.valueLength. Flag 1 means the data lies in runs, and the size is data.size
                // from the chain's record. setSize only repeats the assignment, so either return
                // leaves size set.
                case 0:
                    // Mark resident.
                    nonResident = false;
                    // Read size.
                    size = recordData.attr.valueLength;
                    // Set size.
                    setSize(size);
                    return;
                case 1:
                    // Mark non-resident.
                    nonResident = true;
                    // Read size.
                    size = recordData.data.size;
                    // Set size.
                    setSize(size);
                    return;
            }
            // Any other flag leaves size and nonResident as they were.
            return;
        }
        // Collect data record numbers.
        collectDataRecords(record, recordNumber, buffer);
        // Allocate buffer.
        buffer = ByteBuffer.allocate(1024);
        // Read first data record.
        sectorReader.readRecord((Long) dataRecordNumbers.get(0), buffer);
        // Set byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Parse data chain.
        EntryChain chain = EntryChain.parseChain(0x0080, buffer);
        // Require chain.
        if (chain == null) {
            // collectDataRecords has just filled dataRecordNumbers; if it found no entries, get(0)
            // above throws IndexOutOfBoundsException before this point. A first data record
            // without a 0x80 chain leaves the node unchanged.
            return;
        }
        // Read record data.
        Record recordData = chain.record;
        // Handle record type.
        switch (recordData.flag) {
            // Only the first listed data record is consulted, so the size comes from the attribute
            // header found there even when later records contribute more runs.
            case 0:
                // Mark resident.
                nonResident = false;
                // Read size.
                size = recordData.attr.valueLength;
                // Set size.
                setSize(size);
                return;
            case 1:
                // Mark non-resident.
                nonResident = true;
                // Read size.
                size = recordData.data.size;
                // Set size.
                setSize(size);
                return;
        }
        // Unknown flags fall through without changing anything.
        return;
    }

    /** Prepares runs or resident data for reads. */
    @Override
    public void prepareRuns() throws IOException {
        // Read the entry header record.
        long recordNumber = entry.getRecordNumber();
        // Allocate buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Read the record.
        sectorReader.readRecord(recordNumber, buffer);
        // Set byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Create run parser.
        RunParser runParser = new RunParser();
        // Parse the record.
        Record record = Record.parseRecord(0x0020, buffer);
        // Track if record exists.
        boolean hasRecord = record != null;
        // Handle record if present.
        if (hasRecord) {
            // Collect data record numbers.
            collectDataRecords(record, recordNumber, buffer);
            // Allocate buffer.
            buffer = ByteBuffer.allocate(1024);
            // Read first data record.
            sectorReader.readRecord((Long) dataRecordNumbers.get(0), buffer);
            // Set byte order.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Parse data chain.
            EntryChain chain = EntryChain.parseChain(0x0080, buffer);
            // Require chain.
            if (chain == null) {
                // Without a 0x80 chain in the first data record, no buffer or runs are built, so
                // readAt has nothing to read from.
                return;
            }
            // Read record data.
            Record recordData = chain.record;
            // Handle record type.
            switch (recordData.flag) {
                // The copy starts at the value inside the record and runs to the record's end, so
                // dataBuffer index 0 is the first data byte. For example, chain.offset 0x98 and
                // valueOffset 0x18 give offset 176, and 848 bytes are copied; readAt stops at
                // size, so bytes after the value are never returned.
                case 0:
                    // Mark resident.
                    nonResident = false;
                    // Compute data start.
                    int offset = (chain.offset + recordData.attr.valueOffset);
                    // Read size.
                    size = recordData.attr.valueLength;
                    // Allocate data buffer.
                    dataBuffer = ByteBuffer.allocate(1024);
                    // Copy the data region from the record, whose fixups are applied.
                    dataBuffer.put(buffer.array(), offset, 1024 - offset);
                    break;
                // size is set here but dataBuffer is not filled; readAt goes through readRange for
                // this node instead.
                case 1:
                    // Mark non-resident.
                    nonResident = true;
                    // Read size.
                    size = recordData.data.size;
                    // Set size.
                    setSize(size);
                    break;
            }
            // Allocate run buffer.
            ByteBuffer runBuffer = ByteBuffer.allocate(1024);
            // Allocate run list.
            runList = new ArrayList();
            // Allocate run counts.
            runCounts = new ArrayList();
            // Parse all run attributes.
            for (int i = 0; i < dataRecordNumbers.size(); i++) {
                // Clear buffer.
                runBuffer.clear();
                // Read block.
                sectorReader.readRecord((Long) dataRecordNumbers.get(i), runBuffer);
                // Set byte order.
                runBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Parse runs.
                runs = runParser.parseRuns(chain, 0x0080, runBuffer);
                // Merge runs.
                for (int j = 0; j < runs.size(); j++) {
                    // Runs from every data record go into one flat runList in list order, and
                    // runCounts records how many came from each record. For example, counts [3, 2]
                    // mean indices 0 to 2 came from the first record and 3 and 4 from the second.
                    // readRange needs these groups because run starts are summed from the first
                    // run of their own group. The chain found in the first data record is passed
                    // to parseRuns for every record's buffer.
                    runList.add(runs.get(j));
                }
                // Store count.
                runCounts.add(runs.size());
            }
            // runList and runCounts were allocated fresh above, so calling prepareRuns again
            // replaces earlier runs instead of appending to them.
            return;
        }
        // Handle record absence.
        if (!hasRecord) {
            // Parse data chain.
            EntryChain chain = EntryChain.parseChain(0x0080, buffer);
            // Require chain.
            if (chain == null) {
                // The entry's own record has no 0x80 chain, so nothing is prepared.
                return;
            }
            // Read record data.
            Record recordData = chain.record;
            // Handle record type.
            switch (recordData.flag) {
                // Same resident copy as above, taken from this record's buffer.
                case 0:
                    // Mark resident.
                    nonResident = false;
                    // Compute data start.
                    int offset = (chain.offset + recordData.attr.valueOffset);
                    // Read size.
                    size = recordData.attr.valueLength;
                    // Allocate data buffer.
                    dataBuffer = ByteBuffer.allocate(1024);
                    // Copy the data region from the record, whose fixups are applied.
                    dataBuffer.put(buffer.array(), offset, 1024 - offset);
                    break;
                case 1:
                    // Mark non-resident.
                    nonResident = true;
                    // Read size.
                    size = recordData.data.size;
                    // Set size.
                    setSize(size);
                    // Parse runs.
                    runs = runParser.parseRuns(chain, 0x0080, buffer);
                    // Allocate run list.
                    runList = new ArrayList();
                    // Allocate run counts.
                    runCounts = new ArrayList();
                    // Merge runs.
                    for (int i = 0; i < runs.size(); i++) {
                        // With every run in this one record there is a single group: runCounts
                        // holds one count equal to runList's size, and readRange always sums run
                        // starts from index 0.
                        runList.add(runs.get(i));
                    }
                    // Store count.
                    runCounts.add(runs.size());
                    break;
            }
        }
    }

    /** Sets the size value. */
    public void setSize(long sizeValue) {
        // Overwrites only size; the runs and dataBuffer are untouched, so even a larger value lets
        // readAt's resident branch go no further than dataBuffer.limit().
        size = sizeValue;
    }

    /** Returns image files. */
    @Override
    public ArrayList getImageFiles() {
        // null until listChildren has run once, just like getAudioFiles.
        if (imageFiles != null) {
            return imageFiles;
        }
        return null;
    }

    /** Reads a range of bytes using runs. */
    public void readRange(long offset, ByteBuffer dest) throws IOException {
        // Compute offset within block.
        long overhang = offset % header.getBytesPerSector();
        // Compute start sector.
        long sectorStart = offset / header.getBytesPerSector();
        // Compute end sector (exclusive, so a partial last sector counts).
        long sectorEnd = (offset + dest.limit() + header.getBytesPerSector() - 1) / header.getBytesPerSector();
        // Reset block end.
        long blockEnd = 0;
        // Reset block index.
        int beginIndex = 0;
        // Find starting run.
        for (int i = 0; i < runList.size(); i++) {
            // Exit when empty.
            if (((Run) runList.get(i)).length == 0) {
                // Sizes here are in sectors: a run of length clusters covers length *
                // sectorsPerCluster sectors, and a zero-length run ends the list. blockEnd keeps
                // the cumulative sector count up to the run where the search stopped, which the
                // offset math below relies on. An offset past every run leaves beginIndex at 0.
                break;
            }
            // Increase block end.
            blockEnd += ((Run) runList.get(i)).length * header.getSectorsPerCluster();
            // Check range.
            if (sectorStart < blockEnd) {
                // Store index.
                beginIndex = i;
                // Example with 512-byte sectors, 8 sectors per cluster, one group of runs (start
                // 100, length 2) and (start 50, length 3), offset 10000 and a 4096-byte dest:
                // overhang is 272, sectorStart 19 and sectorEnd 28. blockEnd is 16 after run 0 and
                // 40 after run 1, so beginIndex is 1.
                break;
            }
        }
        // Reset block index end.
        int finalIndex = 0;
        // Reset final end.
        long finalEnd = 0;
        // Find ending run.
        for (int i = 0; i < runList.size(); i++) {
            // Exit when empty.
            if (((Run) runList.get(i)).length == 0) {
                // If no run reaches sectorEnd, finalIndex stays 0. With a beginIndex above 0,
                // neither branch below then matches and dest is left as it was.
                break;
            }
            // Increase final end.
            finalEnd += ((Run) runList.get(i)).length * header.getSectorsPerCluster();
            // Check range.
            if (sectorEnd <= (finalEnd)) {
                // Store index.
                finalIndex = i;
                // sectorEnd is exclusive, so a read ending exactly on a run boundary stays in that
                // run. In the example, finalEnd reaches 40 at run 1, so finalIndex equals
                // beginIndex.
                break;
            }
        }
        // Handle same-run reads.
        if (beginIndex == finalIndex) {
            // Reset index offset.
            int indexLocation = 0;
            // Track lengths.
            int lengthTracker = 0;
            // Find run block index.
            for (int i = 0; i < runCounts.size(); i++) {
                // Increase tracker.
                lengthTracker += (Integer) runCounts.get(i);
                // Skip when below.
                if (beginIndex >= lengthTracker) {
                    // runCounts splits runList into per-record groups, and this loop finds the
                    // group that holds beginIndex. With counts [3, 2] and beginIndex 4, the
                    // tracker reaches 3 and is skipped, then reaches 5, so indexLocation becomes 5
                    // - 2 = 3.
                    continue;
                }
                // Found first block.
                if (i == 0) {
                    // Use zero offset.
                    indexLocation = 0;
                    // A run in the first group sums its starts from index 0.
                    break;
                }
                // Use computed offset.
                if (i > 0 && beginIndex >= lengthTracker - (Integer) runCounts.get(i)) {
                    // Store offset.
                    indexLocation = lengthTracker - (Integer) runCounts.get(i);
                    // Once the earlier groups have been skipped, beginIndex is at least this
                    // group's first index, so this check always holds here and yields that first
                    // index.
                    break;
                }
            }
            // Reset LCN.
            long LCN = 0;
            // Resolve LCN for start run.
            for (int i = indexLocation; i <= beginIndex; i++) {
                // Increase LCN.
                LCN += ((Run) runList.get(i)).start * (long) header.getSectorsPerCluster();
            }
            // Compute disk offset.
            long diskOffset = (LCN + (sectorStart - (blockEnd - (((Run) runList.get(beginIndex)).length * (long) header.getSectorsPerCluster())))) * header.getBytesPerSector() + overhang;
            // Use buffer read for small requests.
            if (dest.limit() <= header.getBytesPerSector()) {
                // Allocate read buffer.
                ByteBuffer input = ByteBuffer.allocate(80 * 1024);
                // Read data.
                source.read(diskOffset, input);
                // Copy data to destination.
                dest.put(input.array(), 0, dest.limit());
                // Continuing the example, LCN is (100 + 50) * 8 = 1200 sectors and the run's first
                // file sector is 40 - 24 = 16, so diskOffset is (1200 + 19 - 16) * 512 + 272 =
                // 616208. Requests of at most one sector read a fixed 80 KiB from there and copy
                // the first dest.limit() bytes; larger ones, like the example, read straight into
                // dest.
                return;
            }
            // Read directly for larger request.
            source.read(diskOffset, dest);
        } else if (beginIndex < finalIndex) {
            // Reset total read length.
            int totalLen = 0;
            // Track destination offset.
            int bufferOffset = 0;
            // Read all runs in range.
            for (int i = 1; i <= (finalIndex - beginIndex) + 1; i++) {
                // i numbers the runs from 1 (run beginIndex) to finalIndex - beginIndex + 1 (run
                // finalIndex). The first iteration takes the i == 1 code after this block, so dest
                // fills in file order: first run, then middle runs, then the last run.
                if (i != 1) {
                    // Handle middle run.
                    if (i > 1 && i < ((finalIndex - beginIndex) + 1)) {
                        // Index of the current run.
                        int runIndex = i - 1 + beginIndex;
                        // Reset index offset.
                        int indexLocation = 0;
                        // Reset length tracker.
                        int lengthTracker = 0;
                        // Find mapped index.
                        for (int j = 0; j < runCounts.size(); j++) {
                            // Increase tracker.
                            lengthTracker += (Integer) runCounts.get(j);
                            // Skip when below.
                            if (runIndex >= lengthTracker) {
                                // Same group search as in the single-run case, applied to
                                // runIndex.
                                continue;
                            }
                            // Found first block.
                            if (j == 0) {
                                // Use zero offset.
                                indexLocation = 0;
                                break;
                            }
                            // Use computed offset.
                            if (j > 0 && runIndex >= lengthTracker - (Integer) runCounts.get(j)) {
                                // Store offset.
                                indexLocation = lengthTracker - (Integer) runCounts.get(j);
                                break;
                            }
                        }
                        // Reset LCN.
                        long LCN = 0;
                        // Resolve LCN for run.
                        for (int j = indexLocation; j <= runIndex; j++) {
                            // Resolve LCN chain.
                            LCN += ((Run) runList.get(j)).start * (long) header.getSectorsPerCluster();
                        }
                        // Compute disk offset.
                        long diskOffset = LCN * header.getBytesPerSector();
                        // Reset run length.
                        long runBytes = ((Run) runList.get(runIndex)).length * (long) header.getSectorsPerCluster() * (long) header.getBytesPerSector();
                        // A middle run is read whole from its first cluster: length *
                        // sectorsPerCluster * bytesPerSector bytes, for example 3 * 8 * 512 =
                        // 12288. The cap at dest.remaining() keeps the int cast and the put within
                        // dest. bufferOffset sums these lengths for sizing the last run.
                        int runLen = (int) Math.max(0, Math.min(runBytes, dest.remaining()));
                        // Allocate run buffer.
                        ByteBuffer input = ByteBuffer.allocate(runLen);
                        // Read run data.
                        source.read(diskOffset, input);
                        // Copy to destination.
                        dest.put(input.array(), 0, input.capacity());
                        // Clear input buffer.
                        input.clear();
                        // Track bytes read from middle runs.
                        bufferOffset += runLen;
                    } else if (i == ((finalIndex - beginIndex) + 1)) {
                        // Reset index offset.
                        int indexLocation = 0;
                        // Reset length tracker.
                        int lengthTracker = 0;
                        // Find last run index.
                        for (int j = 0; j < runCounts.size(); j++) {
                            // Increase tracker.
                            lengthTracker += (Integer) runCounts.get(j);
                            // Skip when below.
                            if (finalIndex >= lengthTracker) {
                                // Same group search, this time for finalIndex.
                                continue;
                            }
                            // Found first block.
                            if (j == 0) {
                                // Use zero offset.
                                indexLocation = 0;
                                break;
                            }
                            // Use computed offset.
                            if (j > 0 && finalIndex >= lengthTracker - (Integer) runCounts.get(j)) {
                                // Store offset.
                                indexLocation = lengthTracker - (Integer) runCounts.get(j);
                                break;
                            }
                        }
                        // Reset LCN.
                        long LCN = 0;
                        // Resolve LCN for last run.
                        for (int j = indexLocation; j <= finalIndex; j++) {
                            // Resolve LCN chain.
                            LCN += ((Run) runList.get(j)).start * (long) header.getSectorsPerCluster();
                        }
                        // Compute disk offset.
                        long diskOffset = LCN * header.getBytesPerSector();
                        // Allocate buffer.
                        ByteBuffer input = ByteBuffer.allocate(Math.max(0, Math.min(dest.limit() - (int) (totalLen + bufferOffset), dest.remaining())));
                        // Read data.
                        source.read(diskOffset, input);
                        // Copy to destination.
                        dest.put(input.array(), 0, input.capacity());
                    }
                    // The last run is read from its start, for whatever dest.limit() leaves after
                    // totalLen and bufferOffset. Example: offset 10000, a 20000-byte dest and a
                    // third run of 4 clusters give sectorEnd 59, beginIndex 1 and finalIndex 2,
                    // with no middle run. The first part is 10480 bytes, so the last read is 20000
                    // - 10480 = 9520 bytes. Middle and last runs both skip the first-run code
                    // below.
                    continue;
                }
                // Handle first run.
                if (i == 1) {
                    // Reset index offset.
                    int indexLocation = 0;
                    // Reset length tracker.
                    int lengthTracker = 0;
                    // Find start run index.
                    for (int j = 0; j < runCounts.size(); j++) {
                        // Increase tracker.
                        lengthTracker += (Integer) runCounts.get(j);
                        // Skip when below.
                        if (beginIndex >= lengthTracker) {
                            // Group search for beginIndex, as in the single-run case.
                            continue;
                        }
                        // Found first block.
                        if (j == 0) {
                            // Use zero offset.
                            indexLocation = 0;
                            break;
                        }
                        // Use computed offset.
                        if (j > 0 && beginIndex >= lengthTracker - (Integer) runCounts.get(j)) {
                            // Store offset.
                            indexLocation = lengthTracker - (Integer) runCounts.get(j);
                            // The first run is read from diskOffset, computed as in the single-run
                            // case, up to the end of run beginIndex: blockEnd * bytesPerSector -
                            // offset bytes, capped at dest.remaining(). In the example that is 40
                            // * 512 - 10000 = 10480. totalLen keeps this value for sizing the last
                            // run.
                            break;
                        }
                    }
                    // Reset LCN.
                    long LCN = 0;
                    // Resolve LCN for start run.
                    for (int j = indexLocation; j <= beginIndex; j++) {
                        // Resolve LCN chain.
                        LCN += ((Run) runList.get(j)).start * (long) header.getSectorsPerCluster();
                    }
                    // Compute disk offset.
                    long diskOffset = (LCN + (sectorStart - (blockEnd - (((Run) runList.get(beginIndex)).length * (long) header.getSectorsPerCluster())))) * header.getBytesPerSector() + overhang;
                    // Compute run length to copy.
                    totalLen = (int) Math.max(0, Math.min(header.getBytesPerSector() * blockEnd - (offset), dest.remaining()));
                    // Allocate run buffer.
                    ByteBuffer input = ByteBuffer.allocate(totalLen);
                    // Read run data.
                    source.read(diskOffset, input);
                    // Copy to destination.
                    dest.put(input.array(), 0, input.capacity());
                }
            }
        }
    }

    /** Reads child entries from directory data. */
    public void readChildren(ByteSource source, VolumeHeader header, boolean root) throws IOException {
        // Skip when children exist.
        if (children.size() != 0) {
            // A filled cache returns at once, so a folder is scanned at most once per node. A
            // folder whose scan found no children is scanned again on every call.
            return;
        }
        // Allocate entry buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Set default record number.
        long folderRecordNumber = 5;
        // Override record number for non-root.
        if (!root && entry != null) {
            // Non-root nodes read their own record; the root, and any node without an EntryRecord,
            // reads record 5.
            folderRecordNumber = entry.getRecordNumber();
        }
        // Read the folder record.
        sectorReader.readRecord(folderRecordNumber, buffer);
        // Set byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Parse entry record.
        Record record = Record.parseRecord(0x0020, buffer);
        // Track record presence.
        boolean hasRecord = record != null;
        // Parse index root.
        EntryChain indexRoot;
        // Record that holds the index attributes.
        ByteBuffer indexRecord = buffer;
        // With a 0x20 entry present, the index attributes may sit in another record, so that
        // record is read into a separate buffer. When findAttributeRecord finds no other record,
        // it returns folderRecordNumber and this record is simply read again.
        if (hasRecord) {
            // Allocate buffer.
            indexRecord = ByteBuffer.allocate(1024);
            // Find the index record number.
            long indexRecordNumber = findAttributeRecord(0x0090, record, folderRecordNumber, buffer);
            // Read index record.
            sectorReader.readRecord(indexRecordNumber, indexRecord);
            // Set byte order.
            indexRecord.order(ByteOrder.LITTLE_ENDIAN);
            // Parse entry chain.
            indexRoot = EntryChain.parseChain(0x0090, indexRecord);
        } else {
            // Parse data chain.
            indexRoot = EntryChain.parseChain(0x0090, buffer);
        }
        // Require entry header.
        if (indexRoot == null) {
            // Without a 0x90 chain there is nothing to scan, so the folder stays empty and the
            // next call scans it again.
            return;
        }
        // Compute index header offset.
        indexRoot.info.nodeHeaderOffset = ((indexRoot.offset + indexRoot.record.attr.valueOffset) + indexRoot.info.getSize());
        // Read entry header.
        indexRoot.extra.firstEntryOffset = indexRecord.getInt(indexRoot.info.nodeHeaderOffset);
        // Create result collector.
        Results results = new Results();
        // Create scanner.
        RecordScanner recordScanner = new RecordScanner();
        // Collect entry chain entries.
        recordScanner.collectChain((indexRoot.info.nodeHeaderOffset + indexRoot.extra.firstEntryOffset), indexRecord, results);
        // Parse index allocation.
        EntryChain indexAllocation;
        // The entries above were collected starting at the index node header, just after the 0x90
        // value's fixed part, plus the firstEntryOffset stored there. The 0xA0 lookup repeats the
        // same way. With a 0x20 entry, indexRecord is reassigned here, so collectRecords scans the
        // record holding 0xA0 rather than the one holding 0x90.
        if (hasRecord) {
            // Allocate buffer.
            indexRecord = ByteBuffer.allocate(1024);
            // Find the index record number.
            long indexRecordNumber = findAttributeRecord(0x00A0, record, folderRecordNumber, buffer);
            // Read index record.
            sectorReader.readRecord(indexRecordNumber, indexRecord);
            // Set byte order.
            indexRecord.order(ByteOrder.LITTLE_ENDIAN);
            // Parse entry chain.
            indexAllocation = EntryChain.parseChain(0x00A0, indexRecord);
        } else {
            // Parse data chain.
            indexAllocation = EntryChain.parseChain(0x00A0, buffer);
        }
        // Collect records when present.
        if (indexAllocation != null) {
            // collectRecords adds to the same Results that collectChain filled, and every number
            // in it is read below.
            recordScanner.collectRecords(source, header, indexRecord, results);
        }
        // Allocate entry buffer.
        ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
        // Track result size.
        int size = results.getValues().size();
        // Read each entry record.
        for (int i = 0; i < size; i++) {
            // Get entry record number.
            long recordNumber = (Long) results.getValues().get(i);
            // Clear buffer.
            dataBuffer.clear();
            // Read entry record.
            sectorReader.readRecord(recordNumber, dataBuffer);
            // Set byte order.
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read flags for directory.
            boolean dir = (dataBuffer.getShort(0x16) & 0x02) > 0;
            // Parse file attributes.
            EntryChain fileAttrs = EntryChain.parseChain(0x0030, dataBuffer);
            // Skip when missing.
            if (fileAttrs == null) {
                // An entry record without a 0x30 attribute has no name to list and is skipped,
                // even though the record was already read.
                continue;
            }
            // Read file flags.
            int fileFlags = dataBuffer.getInt((fileAttrs.offset + fileAttrs.record.attr.valueOffset + 0x38));
            // Skip entries with flag 0x02 set.
            if ((fileFlags & 0x02) > 0) {
                // Bit 0x02 of the int at 0x38 in the 0x30 value drops the entry; the directory bit
                // read above is a separate flag, bit 0x02 of the short at 0x16 in the record
                // header. The name length is the unsigned byte at 0x40, so 0 to 255 characters,
                // and the UTF-16LE text starts at 0x42. readName swaps each byte pair so that
                // Java's UTF-16 decoder, which assumes big-endian without a byte order mark, turns
                // 41 00 into A.
                continue;
            }
            // Compute UTF-16 name metadata.
            int fileNameOffset = (fileAttrs.offset + fileAttrs.record.attr.valueOffset);
            // Read name length.
            int nameLength = (int) dataBuffer.get(fileNameOffset + 0x40) & 0xFF;
            // Read name string.
            String name = readName(fileNameOffset + 0x42, nameLength, dataBuffer);
            // Create entry record.
            EntryRecord newRecord = EntryRecord.create(name, dir, recordNumber);
            // Add to children.
            children.add(newRecord);
        }
    }

    /** Finds the number of the record that holds an attribute type. */
    public long findAttributeRecord(int attrType, Record record, long recordNumber, ByteBuffer buffer) throws IOException {
        // Create stats holder.
        Stats stats = new Stats();
        // Handle resident data.
        if (record.flag == 0) {
            // Set index to record offset.
            int index = (record.offset + record.attr.valueOffset);
            // Track traversal offset.
            int offset = 0;
            // Walk buffer entries.
            while (index < 1024) {
                // Validate index bounds.
                if ((index + 4) >= 1024)
                    break;
                // Each list entry is read as a type int at +0, a length short at +4 and a
                // reference long at +16. The walk starts at the resident value of this record's
                // 0x20 attribute and stops once +16 reaches byte 1024.
                if ((index + 4 + 12) >= 1024)
                    break;
                // Read type, length and reference.
                stats.type = buffer.getInt(index);
                stats.length = buffer.getShort(index + 4);
                // Only the low 48 bits, the record-number part of an NTFS file reference, are
                // compared and returned. Entries naming recordNumber itself are passed over, so
                // the caller gets a different record whenever the list names one.
                stats.reference = buffer.getLong(index + 4 + 12);
                // Return the first matching reference to another record.
                if (stats.type == attrType && (stats.reference & 0xFFFFFFFFFFFFL) != recordNumber)
                    return stats.reference & 0xFFFFFFFFFFFFL;
                // Advance index.
                index += stats.length;
                // Track offset.
                offset += stats.length;
                // Stop at record end.
                if (offset >= record.length - record.attr.valueOffset) {
                    // offset counts the bytes walked since the value start, and once it reaches
                    // record.length - valueOffset the list is done. For example, length 0x58 and
                    // valueOffset 0x18 leave 64 bytes, room for two 32-byte entries.
                    return recordNumber;
                }
            }
            // No other record holds the type, so the attribute is taken to be in recordNumber
            // itself.
            return recordNumber;
        } else if (record.flag == 1) {
            // Empty chain for the run parser.
            EntryChain chain = new EntryChain();
            // Parse runs.
            runs = new RunParser().parseRuns(chain, 0x0020, buffer);
            // Reset run buffer.
            ByteBuffer runBuffer = null;
            // Reset LCN tracker.
            long LCN = 0;
            // Iterate through runs.
            for (int i = 0; i < runs.size(); i++) {
                // Add run start to LCN.
                LCN += ((Run) runs.get(i)).start;
                // Compute cluster offset.
                long offsetClusters = header.getSectorsPerCluster() * LCN;
                // Read each cluster.
                for (int j = 0; j < ((Run) runs.get(i)).length; j++) {
                    // Clear the previous cluster buffer.
                    if (runBuffer != null) {
                        runBuffer.clear();
                    }
                    // Move on to the next run when the cluster cannot hold an entry header.
                    if (!(header.getSectorsPerCluster() * header.getBytesPerSector() > 0
                            && 4 < header.getSectorsPerCluster() * header.getBytesPerSector()
                            && 16 < header.getSectorsPerCluster() * header.getBytesPerSector())) {
                        // A cluster of 16 bytes or fewer cannot hold the type, length and
                        // reference fields. The check is the same for every cluster, so when it
                        // fails no cluster is read at all and the method ends by returning
                        // recordNumber.
                        break;
                    }
                    // Allocate cluster buffer.
                    runBuffer = ByteBuffer.allocate(header.getSectorsPerCluster() * header.getBytesPerSector());
                    // Compute disk offset.
                    long diskOffset = ((offsetClusters + (long) header.getSectorsPerCluster() * j) * header.getBytesPerSector());
                    // Read cluster.
                    source.read(diskOffset, runBuffer);
                    // Set byte order.
                    runBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Reset index.
                    int index = 0;
                    // Read first entry.
                    stats.type = runBuffer.getInt(0);
                    // Cluster j of run i is read at (sectorsPerCluster * LCN + sectorsPerCluster *
                    // j) * bytesPerSector, where LCN is the running sum of run starts. For
                    // example, starts 100 then 20 with 8 sectors of 512 bytes put the second run's
                    // first cluster at 120 * 8 * 512 = 491520.
                    stats.length = runBuffer.getShort(4);
                    stats.reference = runBuffer.getLong(index + 4 + 12);
                    // Stop on an empty entry.
                    if (stats.length == 0) {
                        // A zero length at the start of a cluster ends the search with the
                        // recordNumber fallback.
                        return recordNumber;
                    }
                    // Check for a known attribute type.
                    if ((stats.type <= 0x0100) && (stats.type == 0x0010 || stats.type == 0x0020 || stats.type == 0x0030 || stats.type == 0x0040 || stats.type == 0x0050 || stats.type == 0x0060 || stats.type == 0x0070 || stats.type == 0x0080 || stats.type == 0x0090 || stats.type == 0x00A0 || stats.type == 0x00B0 || stats.type == 0x00C0 || stats.type == 0x0100)) {
                        // Iterate through entries.
                        while (index < header.getSectorsPerCluster() * header.getBytesPerSector()) {
                            // Validate index bounds.
                            if ((index + 4) >= header.getSectorsPerCluster() * header.getBytesPerSector())
                                break;
                            // The walk restarts at offset 0, reading the first entry again, and
                            // uses the same bounds as the resident case, but measured against the
                            // cluster size.
                            if ((index + 4 + 12) >= header.getSectorsPerCluster() * header.getBytesPerSector())
                                break;
                            // Read type, length and reference.
                            stats.type = runBuffer.getInt(index);
                            stats.length = runBuffer.getShort(index + 4);
                            // Same 48-bit comparison and self-exclusion as in the resident walk.
                            stats.reference = runBuffer.getLong(index + 4 + 12);
                            // Return the first matching reference to another record.
                            if (stats.type == attrType && (stats.reference & 0xFFFFFFFFFFFFL) != recordNumber)
                                return stats.reference & 0xFFFFFFFFFFFFL;
                            // Advance index.
                            index += stats.length;
                            if ((index) >= header.getSectorsPerCluster() * header.getBytesPerSector()) {
                                // Entries are not followed across clusters; the next cluster of
                                // the run is scanned again from offset 0.
                                break;
                            }
                            // Stop when length is zero.
                            if (stats.length == 0) {
                                // A zero length would leave index unchanged and repeat the same
                                // entry, so the scan of this cluster stops.
                                break;
                            }
                        }
                    } else {
                        // A cluster whose first type is not one of the thirteen listed is treated
                        // as the end of the list.
                        return recordNumber;
                    }
                }
            }
        }
        // Also reached for flags other than 0 and 1, and when every run has been scanned without a
        // match.
        return recordNumber;
    }

    /** Collects the numbers of the records that hold the $DATA attribute. */
    public void collectDataRecords(Record record, long recordNumber, ByteBuffer buffer) throws IOException {
        // Create stats holder.
        Stats stats = new Stats();
        // Allocate data record numbers list.
        dataRecordNumbers = new ArrayList();
        // Handle resident record.
        if (record.flag == 0) {
            // Set index to record offset.
            int index = (record.offset + record.attr.valueOffset);
            // Track traversal offset.
            int offset = 0;
            // Walk buffer entries.
            while (true) {
                // Validate index bounds.
                if (index >= 1024)
                    break;
                // Unlike findAttributeRecord, every 0x80 entry is kept in list order, including
                // ones naming recordNumber and repeats of the same number, so prepareRuns reads
                // such a record once per entry. The first number kept is the record that
                // loadRecord and prepareRuns parse.
                if ((index + 4) >= 1024)
                    break;
                if ((index + 4 + 12) >= 1024)
                    break;
                // Read type, length and reference.
                stats.type = buffer.getInt(index);
                stats.length = buffer.getShort(index + 4);
                stats.reference = buffer.getLong(index + 4 + 12);
                // Store matching entries.
                if (stats.type == 0x0080) {
                    // Masked to the 48-bit record number.
                    dataRecordNumbers.add(Long.valueOf(stats.reference & 0xFFFFFFFFFFFFL));
                }
                // Advance index.
                index += stats.length;
                // Track offset.
                offset += stats.length;
                // Stop at record end.
                if (offset >= record.length - record.attr.valueOffset) {
                    // Stops once the value length is used up. If no 0x80 entry was seen, the list
                    // stays empty and the callers' get(0) throws IndexOutOfBoundsException.
                    return;
                }
            }
            // Reached when the next entry's reference field would pass byte 1024.
            return;
        } else if (record.flag == 1) {
            // Compute cluster size.
            int total = header.getSectorsPerCluster() * header.getBytesPerSector();
            // Empty chain for the run parser.
            EntryChain chain = new EntryChain();
            // Parse runs.
            runs = new RunParser().parseRuns(chain, 0x0020, buffer);
            // Reset run buffer.
            ByteBuffer runBuffer = null;
            // Reset LCN tracker.
            long LCN = 0;
            // Iterate through runs.
            for (int i = 0; i < runs.size(); i++) {
                // Add run start to LCN.
                LCN += ((Run) runs.get(i)).start;
                // Compute cluster offset.
                long offsetClusters = header.getSectorsPerCluster() * LCN;
                // Read each cluster.
                for (int j = 0; j < ((Run) runs.get(i)).length; j++) {
                    // Clear the previous cluster buffer.
                    if (runBuffer != null) {
                        runBuffer.clear();
                    }
                    // Move on to the next run when the cluster cannot hold an entry header.
                    if (!(total > 0 && 4 < total && 16 < total)) {
                        // Clusters of 16 bytes or fewer cannot hold an entry. As in
                        // findAttributeRecord, the check then fails for every cluster and the list
                        // stays empty.
                        break;
                    }
                    // Allocate cluster buffer.
                    runBuffer = ByteBuffer.allocate(total);
                    // Compute disk offset.
                    long diskOffset = ((offsetClusters + (long) header.getSectorsPerCluster() * j) * header.getBytesPerSector());
                    // Read cluster.
                    source.read(diskOffset, runBuffer);
                    // Set byte order.
                    runBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Reset index.
                    int index = 0;
                    // Read first entry.
                    stats.type = runBuffer.getInt(0);
                    // Clusters are located exactly as in findAttributeRecord, with LCN as the
                    // running sum of run starts.
                    stats.length = runBuffer.getShort(4);
                    stats.reference = runBuffer.getLong(index + 4 + 12);
                    // Fall back to the current record on an empty entry.
                    if (stats.length == 0) {
                        // An empty first entry ends the whole search, and recordNumber is appended
                        // as a fallback after any numbers found in earlier clusters.
                        dataRecordNumbers.add(recordNumber);
                        return;
                    }
                    // Check for a known attribute type.
                    if ((stats.type <= 0x0100) && (stats.type == 0x0010 || stats.type == 0x0020 || stats.type == 0x0030 || stats.type == 0x0040 || stats.type == 0x0050 || stats.type == 0x0060 || stats.type == 0x0070 || stats.type == 0x0080 || stats.type == 0x0090 || stats.type == 0x00A0 || stats.type == 0x00B0 || stats.type == 0x00C0 || stats.type == 0x0100)) {
                        // Iterate through entries.
                        while (true) {
                            // Validate index bounds.
                            if (index >= total)
                                break;
                            if ((index + 4) >= total)
                                break;
                            if ((index + 4 + 12) >= total)
                                break;
                            // Read type, length and reference.
                            stats.type = runBuffer.getInt(index);
                            stats.length = runBuffer.getShort(index + 4);
                            stats.reference = runBuffer.getLong(index + 4 + 12);
                            // Store matching entries.
                            if (stats.type == 0x0080) {
                                // Masked to the 48-bit record number, as in the resident walk.
                                dataRecordNumbers.add(Long.valueOf(stats.reference & 0xFFFFFFFFFFFFL));
                            }
                            // Advance index.
                            index += stats.length;
                            if ((index) >= total) {
                                // Entries that cross the cluster end are dropped, and the next
                                // cluster is scanned from offset 0.
                                break;
                            }
                            // Stop when length is zero.
                            if (stats.length == 0) {
                                // A zero length would repeat the same entry, so the scan of this
                                // cluster stops.
                                break;
                            }
                        }
                    } else {
                        // An unrecognised first type also ends the search, with recordNumber
                        // appended as the fallback.
                        dataRecordNumbers.add(recordNumber);
                        return;
                    }
                }
            }
        }
    }

    /** Reads an entry name string. */
    public String readName(long offset, int len, ByteBuffer buffer) {
        // Handle name read.
        try {
            // Allocate name storage.
            byte[] result = new byte[2 * len];
            // Read raw bytes.
            byte[] raw = buffer.array();
            // Extract UTF-16 data.
            byte[] utf16 = Arrays.copyOfRange(raw, (int) offset, ((int) offset) + (2 * len));
            // Swap the bytes of each pair.
            for (int i = 0; i < 2 * len; i += 2) {
                // Store next byte.
                result[i + 1] = utf16[i];
                // Store previous byte.
                result[i] = utf16[i + 1];
            }
            // Decode as UTF-16.
            return new String(result, Charset.forName("UTF-16"));
        } catch (BufferUnderflowException e) {
            // Return null on error.
            return null;
        }
    }

	/**
	 * Nothing to release here. The ByteSource is shared with every child node, so closing one node
	 * leaves the image open.
	 */
	@Override
	public void close() {
	}

}
