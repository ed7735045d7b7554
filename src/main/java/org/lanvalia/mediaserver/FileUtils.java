package org.lanvalia.mediaserver;

import android.os.Environment;

/**
 * Storage paths.
 */
public class FileUtils {

    /** The external storage (SD card) directory. */
    public static String getSDDirt() {
        // A path only: the storage may still be unmounted or unreadable.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
