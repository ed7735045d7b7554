package org.lanvalia.mediaserver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * A file or folder made known to the media provider as it is created.
 */
public class MediaFile {
    private final ContentResolver contentResolver;
    private final File file;

    public MediaFile(ContentResolver contentResolver, File file) {
        this.contentResolver = contentResolver;
        this.file = file;
    }

    /** Makes the folder (and its parents) and registers it in the media provider's files table. */
    public boolean mkdir() throws IOException {
        // An existing folder is neither made nor registered again.
        if (file.isDirectory()) {
            return true;
        }
        // mkdirs also fails when a file already holds that path.
        if (!file.mkdirs()) {
            throw new IOException("Can't make folder " + file);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        // Only this folder gets a row, not any parent folders mkdirs made along the way.
        contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
        return true;
    }
}
