/*
 * Holds one storage volume's description, path and flags as StorageVolumes reads them. getFile
 * wraps the path in a new File on each call.
 */
package app.storage;

import java.io.File;

public class StorageVolumeInfo {
	private String description;
	private String path;
	public boolean emulated = false;
	public boolean primary = false;
	public int index = 0;
	public boolean removable = false;

	public StorageVolumeInfo(String description, String path, boolean removable) {
		this.description = description;
		this.path = path;
		this.removable = removable;
	}

	public File getFile() {
		return new File(path);
	}
}
