#!/bin/sh
# Makes exfat.img.gz, the exFAT partition (no partition table: the test writes the MBR) that
# UsbDriveTest reads: 1 MiB with 512-byte clusters, so that files and folders span clusters.
#   /Music/Track One.mp3   3000 bytes, byte i = (i * 7) % 251, in a FAT chain: written in turns
#                          with a spacer file, which is then deleted
#   /Music/Deep/Été à Zürich, photo №1.jpg   40 bytes "JPEG" x 10 (three file name entries)
#   /big.bin               5000 bytes, byte i = i % 253, one run (NoFatChain)
#   /notes.txt             "hello exfat\n"
# Needs root, mkfs.exfat (exfatprogs), exfat-fuse and a loop device. Run: sh make-exfat-image.sh
set -e
out=$(realpath "$(dirname "$0")")/exfat.img.gz
img=$(mktemp) mnt=$(mktemp -d)
truncate -s 1M "$img"
mkfs.exfat -c 512 -b 4096 -L USBTEST "$img" >/dev/null
dev=$(losetup -f --show "$img")
mount.exfat-fuse "$dev" "$mnt"
cd "$mnt"
mkdir -p Music/Deep
python3 -c "open('big.bin', 'wb').write(bytes(i % 253 for i in range(5000)))"
python3 -c "
track, spacer = open('Music/Track One.mp3', 'wb'), open('spacer', 'wb')
data = bytes((i * 7) % 251 for i in range(3000))
for k in range(0, len(data), 1000):
    track.write(data[k:k + 1000]); track.flush(); spacer.write(bytes(600)); spacer.flush()"
rm spacer
printf 'JPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEG' > 'Music/Deep/Été à Zürich, photo №1.jpg'
printf 'hello exfat\n' > notes.txt
cd /
umount "$mnt"
losetup -d "$dev"
gzip -9 -n -c "$img" > "$out"
rm -r "$img" "$mnt"
