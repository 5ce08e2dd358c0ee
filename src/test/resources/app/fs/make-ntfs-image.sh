#!/bin/sh
# Remakes ntfs.img.gz, the NTFS volume that NtfsVolumeTest reads. Needs root, ntfs-3g (mkntfs,
# FUSE mount) and python3 (extended attributes). Run: sh make-ntfs-image.sh [output.img.gz]
set -e
out=$(realpath "${1:-$(dirname "$0")/ntfs.img.gz}")
img=$(mktemp) mnt=$(mktemp -d)
truncate -s 4M "$img"
mkntfs -F -Q -q -c 2048 -L TEST "$img" 2>/dev/null
ntfs-3g "$img" "$mnt"
cd "$mnt"
pat() { python3 -c "import sys; sys.stdout.buffer.write(bytes(($2) & 255 for i in range($1)))"; }
# A resident file whose data crosses the record's first 512-byte stride (update sequence fixup).
pat 600 'ord("a") + i % 26' > small.txt
mkdir Music Many Streams
pat 3000 'i' > "Long Photo Name.jpg"
python3 -c "import os; os.setxattr('Long Photo Name.jpg', 'system.ntfs_dos_name', b'LONGPH~1.JPG')"
echo tune > tune.mp3
for f in song.mp3 track.flac cover.jpg notes.txt; do echo "$f" > "Music/$f"; done
# Enough long names that the folder index needs INDX blocks.
for i in $(seq 10 49); do : > "Many/entry number $i with a rather long name.txt"; done
# A folder whose many named streams push it into an attribute list, so that its
# $INDEX_ALLOCATION lands in an extension record.
python3 -c "
import os
for i in range(30): os.setxattr('Streams', 'user.stream%02d' % i, b'x' * 40)"
for i in $(seq 10 39); do : > "Streams/file number $i with a long name.txt"; done
# Write big.bin and a spacer in turns so that big.bin gets several runs.
python3 -c "
big, spacer = open('big.bin', 'wb'), open('spacer', 'wb')
data = bytes((i % 251 + i // 65536) & 255 for i in range(160000))
for k in range(0, len(data), 20000):
    big.write(data[k:k + 20000]); big.flush(); spacer.write(bytes(6000)); spacer.flush()"
cd /
umount "$mnt"
# The test relies on these two facts.
ntfsinfo -v -F /big.bin "$img" | grep -q 'Total runs: [2-9]' || { echo "big.bin has one run"; exit 1; }
ntfsinfo -F /Streams "$img" | grep -q 'Dumping Inode 67 ' || { echo "Streams is not record 67"; exit 1; }
# Blank $UpCase (128 KiB that gzip cannot shrink; the reader never uses it) to keep the file small.
# ntfs-3g then refuses to mount the image; the test does not need the table.
python3 -c "
import struct, sys
f = open(sys.argv[1], 'r+b'); d = f.read()
at = d.find(b''.join(struct.pack('<H', i) for i in range(0x61)) + struct.pack('<H', 0x41))
assert at > 0; f.seek(at); f.write(bytes(131072))" "$img"
gzip -9 -n -c "$img" > "$out"
rm -r "$img" "$mnt"
