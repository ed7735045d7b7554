/*
 * Stand-in for the phone's media provider (MediaStore, authority "media") under Robolectric, which has none: an
 * in-memory SQLite files table seen through content://media/external/{audio/media, images/media, file}[/id]
 * (media_type 2, 1, any), and the audio albums (album_art) at content://media/external/audio/albums[/id].
 * Queries honour selection and order; openFile opens a row's _data file. A run or test installs it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media") and puts rows and files there.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all rows in an in-memory database made in onCreate, so they last only as long as this
 * provider instance. Inserts, updates and deletes notify no content observers, which the real
 * media provider does after each change.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, artist TEXT, album TEXT,"
                + " album_id INTEGER, media_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT)");
        return true;
    }

    /** Table, media type (or null for any) and row id (or -1) of a URI. */
    private static final class Target {
        String table = "files";
        Integer mediaType;
        long id = -1;

        /** The URI's own conditions (as parameters, ahead of the selection's) and the selection. */
        String where(String selection) {
            List<String> parts = new ArrayList<>();
            if (mediaType != null) {
                parts.add("media_type=?");
            }
            if (id >= 0) {
                parts.add("_id=?");
            }
            if (selection != null && !selection.isEmpty()) {
                parts.add("(" + selection + ")");
            }
            return parts.isEmpty() ? null : String.join(" AND ", parts);
        }

        String[] args(String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            if (mediaType != null) {
                args.add(String.valueOf(mediaType));
            }
            if (id >= 0) {
                args.add(String.valueOf(id));
            }
            if (selectionArgs != null) {
                args.addAll(List.of(selectionArgs));
            }
            return args.isEmpty() ? null : args.toArray(new String[0]);
        }
    }

    private static Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Target t = new Target();
        int next;
        // The first path segment, the volume name, is never read, so internal and external URIs
        // reach the same tables. The real provider keeps its volumes apart.
        if (segments.size() >= 3 && segments.get(1).equals("audio") && segments.get(2).equals("albums")) {
            t.table = "albums";
            next = 3;
        } else if (segments.size() >= 3 && segments.get(1).equals("audio") && segments.get(2).equals("media")) {
            t.mediaType = 2;
            next = 3;
        } else if (segments.size() >= 3 && segments.get(1).equals("images") && segments.get(2).equals("media")) {
            t.mediaType = 1;
            next = 3;
        } else if (segments.size() >= 2 && segments.get(1).equals("file")) {
            next = 2;
        } else {
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        if (segments.size() > next) {
            t.id = Long.parseLong(segments.get(next));
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        return db.query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = new ContentValues(values);
        if (t.mediaType != null) {
            v.put("media_type", t.mediaType);
        }
        long id = db.insert(t.table, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.delete(t.table, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.update(t.table, values, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider answers a MIME type for its media URIs.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            File file = new File(c.getString(0));
            int flags = ParcelFileDescriptor.parseMode(mode);
            return ParcelFileDescriptor.open(file, flags | (mode.contains("w") ? ParcelFileDescriptor.MODE_CREATE : 0));
        }
    }
}
