#!/bin/sh
# Makes fat32.img.gz, the FAT32 partition (no partition table: the test writes the MBR) that
# UsbDriveTest reads: 33 MiB with 512-byte clusters, the least mkfs.fat makes a true FAT32 of.
#   /Music/Track One.mp3  12000 bytes, byte i = (i * 7) % 251 (long name)
#   /Photo.jpg            "JPEG" x 10
#   /notes.txt            "hello fat32\n"
#   /hidden.mp3           "x", hidden
# Needs mkfs.fat (dosfstools) and mtools; no mount.
set -e
cd "$(dirname "$0")"
t=$(mktemp -d)
dd if=/dev/zero of="$t/fat32.img" bs=1M count=33 status=none
mkfs.fat -F 32 -s 1 -S 512 -n USBTEST -i 12345678 "$t/fat32.img" >/dev/null
python3 -c "open('$t/track','wb').write(bytes((i * 7) % 251 for i in range(12000)))"
printf 'JPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEG' > "$t/photo"
printf 'hello fat32\n' > "$t/notes"
printf 'x' > "$t/hidden"
export MTOOLS_SKIP_CHECK=1
mmd -i "$t/fat32.img" ::/Music
mcopy -i "$t/fat32.img" "$t/track" "::/Music/Track One.mp3"
mcopy -i "$t/fat32.img" "$t/photo" ::/Photo.jpg
mcopy -i "$t/fat32.img" "$t/notes" ::/notes.txt
mcopy -i "$t/fat32.img" "$t/hidden" ::/hidden.mp3
mattrib -i "$t/fat32.img" +h ::/hidden.mp3
gzip -9 -n -c "$t/fat32.img" > fat32.img.gz
rm -r "$t"
