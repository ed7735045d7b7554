package org.lanvalia.mediaserver.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media provider's audio table in step with the audio files on storage.
 */
public class AudioUpdater {

    /** The audio row id of the file, or -1 when the media provider does not list it. */
    public static int queryFileIDFromMediaDB(Context context, File file) {
        // Matched on the exact absolute path, so a file reached by another spelling of its path is
        // not found.
        Cursor cur = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        try {
            // The first row if several share the path.
            return cur != null && cur.moveToFirst() ? cur.getInt(0) : -1;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * A file whose suffix only contains "mp3" (e.g. ".MP3", ".mp3_") is renamed to end in ".mp3"; others are
     * kept as they are. Null when the rename fails.
     */
    public static File rename2Mp3(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : name.substring(dot + 1);
        // A name with no dot has the suffix "" and is kept. An exact ".mp3" needs no rename.
        if (suffix.equals("mp3") || !suffix.toLowerCase().contains("mp3")) {
            return file;
        }
        File renamed = new File(file.getParentFile(), name.substring(0, dot) + ".mp3");
        // Never overwrites: if the target name already exists, the result is null as well.
        return !renamed.exists() && file.renameTo(renamed) ? renamed : null;
    }

    public static void addFile2MediaDB(Context context, File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        // Title without the extension. A name whose only dot is its first character keeps the
        // whole name.
        values.put(MediaStore.Audio.Media.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, AudioFileTypeManager.getMIMEType(file));
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The files of all the media provider's audio rows. */
    public static List<File> queryFilesFromMediaDB(Context context) {
        List<File> files = new ArrayList<File>();
        Cursor cur = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        // A null cursor gives an empty list; rows with no path are skipped.
        if (cur != null) {
            while (cur.moveToNext()) {
                if (cur.getString(0) != null) {
                    files.add(new File(cur.getString(0)));
                }
            }
            cur.close();
        }
        return files;
    }

    /** Removes the file's audio row; with onlyIfMissing only when the file is no longer on storage. */
    public static void deleteFileFromMediaDB(Context context, File file, boolean onlyIfMissing) {
        if (onlyIfMissing && file.exists()) {
            return;
        }
        // Removes every row with that path.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
    }
}
