/*
 * Looks for a removable storage volume and stores its root as the app's current path through
 * MyApplication.setCurrentPath. On API 24 and later it tests each app external files directory
 * with Environment.isExternalStorageRemovable and climbs from it to the volume's mount point.
 * Before API 24, or when that test throws, it scans a volume list read by reflection from
 * StorageManager's getVolumeList and the private fields of each volume object. The first match
 * stores its path and ends the search.
 */
package app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.caldeto.usbotgtrial.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageVolumes {
    public static boolean hasRemovableStorage(Context ctx) throws NoSuchFieldException {
        if (MediaUtils.isApi24OrLater()) {
            File[] externalFiles = ContextCompat.getExternalFilesDirs(ctx, null);

            boolean has = false;
            boolean checkFailed = false;

            for (File f : externalFiles) {
                try {
                    // The first removable directory ends the search. A throw on any directory
                    // abandons this loop in favour of the volume list.
                    has = Environment.isExternalStorageRemovable(f);
                } catch (Exception e) {
                    checkFailed = true;
                    break;
                }

                if (has) {
                    // The app files directory lies inside the volume, so the mount point found by
                    // climbing is stored, not the directory itself.
                    MyApplication.setCurrentPath(getRootMount(f));
                    return true;
                }
            }

            // The volume list is only consulted when the removable check itself failed
            if (checkFailed) {
                List<StorageVolumeInfo> infos = getStorageVolumes(ctx);
                for (StorageVolumeInfo svi : infos) {
                    File f = svi.getFile();
                    String state = EnvironmentCompat.getStorageState(f);
                    // Only mounted volumes qualify, whether writable or read-only.
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        if (svi.removable) {
                            MyApplication.setCurrentPath(f.getAbsolutePath());
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            List<StorageVolumeInfo> infos = getStorageVolumes(ctx);
            for (StorageVolumeInfo svi : infos) {
                File f = svi.getFile();
                String state = EnvironmentCompat.getStorageState(f);
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    if (svi.removable) {
                        MyApplication.setCurrentPath(f.getAbsolutePath());
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private static String getDescription(Object sv, Context ctx) throws IllegalAccessException, NoSuchFieldException {
        // supportsLegacyStorage always returns true, so on API 23 and later the description string
        // is read directly. Below API 23 the resource id is tried first, falling back to the
        // string field when the resource is not found.
        if (MediaUtils.isApi23Compatible() || !MediaUtils.supportsLegacyStorage()) {
            return readDescription(sv, false, ctx);
        } else {
            try {
                return readDescription(sv, true, ctx);
            } catch (Resources.NotFoundException e) {
                return readDescription(sv, false, ctx);
            }
        }
    }

    private static String readDescription(Object sv, boolean fromResourceId, Context ctx) throws NoSuchFieldException, IllegalAccessException {
        String desc;
        if (fromResourceId) {
            // Private fields are read by name. A field absent on this platform throws
            // NoSuchFieldException, which passes up to getStorageVolumes.
            Field f = sv.getClass().getDeclaredField("mDescriptionId");
            f.setAccessible(true);
            int id = f.getInt(sv);
            desc = ctx.getResources().getString(id);
        } else {
            Field f = sv.getClass().getDeclaredField("mDescription");
            f.setAccessible(true);
            desc = (String) f.get(sv);
        }
        return desc;
    }

    private static boolean isEmulated(Object sv) throws IllegalAccessException, NoSuchFieldException {
        boolean emulated = false;
        if (MediaUtils.supportsEmulatedCheck()) {
            Field f = sv.getClass().getDeclaredField("mEmulated");
            f.setAccessible(true);
            emulated = f.getBoolean(sv);
        }
        return emulated;
    }

    private static String getVolumePath(Object sv) throws IllegalAccessException, NoSuchFieldException {
        Field f = sv.getClass().getDeclaredField("mPath");
        f.setAccessible(true);
        Object result = f.get(sv);
        // With the emulated check on, the field is read as a File, otherwise as a String.
        return MediaUtils.supportsEmulatedCheck() ? ((File) result).toString() : (String) result;
    }

    private static boolean isPrimary(Object sv) throws IllegalAccessException, NoSuchFieldException {
        Field f = sv.getClass().getDeclaredField("mPrimary");
        f.setAccessible(true);
        return f.getBoolean(sv);
    }

    private static boolean isRemovable(Object sv) throws IllegalAccessException, NoSuchFieldException {
        boolean removable = false;
        if (MediaUtils.supportsEmulatedCheck()) {
            Field f = sv.getClass().getDeclaredField("mRemovable");
            f.setAccessible(true);
            removable = f.getBoolean(sv);
        }
        return removable;
    }

    /** Climbs up from the file while the parent reports the same total space, giving the mount point. */
    private static String getRootMount(File f) {
        if (f == null) return null;
        // If /v/a/b lives on a volume mounted at /v, then a and v report the same total space and
        // / reports a different one, so /v is returned.
        long size = f.getTotalSpace();
        File parent;
        while ((parent = f.getParentFile()) != null) {
            if (parent.getTotalSpace() == size) {
                f = parent;
            } else {
                break;
            }
        }

        return f.getAbsolutePath();
    }

    public static List getStorageVolumes(Context ctx) {
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolumeInfo> result = new ArrayList<StorageVolumeInfo>();
        boolean primaryFound = false;

        try {
            // The method is looked up by name through reflection, and each element of the returned
            // array is read only through its declared fields.
            Object[] sva = (Object[]) StorageManager.class.getDeclaredMethod("getVolumeList").invoke(sm);

            if (sva == null) return result;

            for (Object sv : sva) {
                String path = getVolumePath(sv);
                boolean emulated = isEmulated(sv);
                boolean primary;
                if (MediaUtils.supportsEmulatedCheck()) {
                    primary = isPrimary(sv);
                } else if (!primaryFound) {
                    // Without the primary flag, the first volume is taken as primary
                    primaryFound = true;
                    primary = true;
                } else {
                    primary = false;
                }
                // removable is false whenever the emulated check is off.
                boolean removable = MediaUtils.supportsEmulatedCheck() ? isRemovable(sv) : false;

                String description = getDescription(sv, ctx);

                StorageVolumeInfo svi = new StorageVolumeInfo(description, path, removable);
                svi.emulated = emulated;
                svi.primary = primary;
                svi.removable = removable;
                result.add(svi);
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchFieldException e) {
            // Any reflection failure ends the scan, and only the volumes read before it are
            // returned, so the list can be empty.
            e.printStackTrace();
        }
        return result;
    }

}
