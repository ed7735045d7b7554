/*
 * Copies image files into a MediaServerPics folder under the directory returned by
 * FileUtils.getSDDirt(), and reads bitmaps back either from that folder or from album art in the
 * Android media provider. Nearly every method first calls getFileRootDir, which recomputes the
 * static FileRootDir and creates the folder, so FileRootDir holds a usable value only after one of
 * these calls. copyImageByMedia also registers the destination with the media provider before
 * writing. On the first run it registers the new folder and inserts and deletes a placeholder
 * image there. Copied files are named after the source's last path segment plus ".jpeg".
 */
package org.lanvalia.mediaserver;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.android.wiimu.app.ZentaliaManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.mivetra.LogHelper;

public class ImageSaveTask {
    public static final String MediaServerPics = "MediaServerPics";
    /**
     * Assigned by getFileRootDir; null until that method has run at least once.
     */
    public static String FileRootDir;

    /**
     * Returns the bare destination name, not a full path, or null if any step throws.
     */
    public static String copyImage(String path) {
        getFileRootDir();
        String dstName = getFileName(path);
        makeRootDir();

        try {
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(new File(path)));

            File dstf = new File(FileRootDir + "/" + dstName);
            if (!dstf.exists())
                try {
                    dstf.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(dstf));

            // The buffer is sized from available() plus 8; a single read fills it and exactly that
            // many bytes are written.
            byte[] bt = new byte[bis.available() + 8];
            int len;
            if ((len = bis.read(bt)) != -1) {
                bos.write(bt, 0, len);
            }
            bos.flush();
            bis.close();
            bos.close();
            return dstName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * paths[0] is the source file and paths[1] a prefix, so {"/x/y/p.jpg", "12"} gives
     * "12_p.jpg.jpeg". Calls are serialized on the class, so the exists check, the delete and the
     * insert for one name never interleave with another call. Returns null if the destination
     * already exists or no provider row or stream could be obtained.
     */
    public synchronized static String copyImageByMedia(String paths[]) {
        // getFileRootDir creates the folder, so whether it is new is read before it runs
        boolean newRootDir = !new File(FileUtils.getSDDirt() + "/" + MediaServerPics).exists();
        getFileRootDir();
        File rootDir = new File(FileRootDir);
        ContentResolver rootResolver = ZentaliaManager.getInstance().getContext()
                .getContentResolver();
        Uri rootMediaUri = MediaStore.Files.getContentUri("external");
        Uri rootImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (newRootDir) {
            // register the folder and a placeholder image through the media provider
            ContentValues dirValues = new ContentValues();
            dirValues.put(MediaStore.Files.FileColumns.DATA, rootDir.getAbsolutePath());
            rootResolver.insert(rootMediaUri, dirValues);
            ContentValues tempValues = new ContentValues();
            tempValues.put(MediaStore.Files.FileColumns.DATA, rootDir.getAbsolutePath() + "/temp.jpg");
            rootResolver.delete(rootResolver.insert(rootImageUri, tempValues), null, null);
        }

        // copy image
        String srcpath = paths[0];

        String dstName = paths[1] + "_" + getFileName(srcpath);

        File dstf = new File(FileRootDir + "/" + dstName);

        ContentResolver cr = ZentaliaManager.getInstance().getContext()
                .getContentResolver();
        Uri mediaUri = MediaStore.Files.getContentUri("external");

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // An existing destination is never overwritten; the method falls through to return null.
        if (!dstf.exists() && !dstf.isDirectory()) {

            // remove same file
            cr.delete(mediaUri, MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{dstf.getAbsolutePath()});

            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, dstf.getAbsolutePath());
            // A null uri means the provider refused the row, which skips the copy.
            Uri uri = cr.insert(mediaUri, values);
            LogHelper.warn("imagecopy", "uri:" + uri);
            if (uri != null) {
                OutputStream outStream;
                try {
                    outStream = cr.openOutputStream(uri);
                    LogHelper.warn("imagecopy", "outStream:" + outStream);
                    // The provider stream serves only as a check and is closed afterwards; the
                    // bytes themselves go through a FileOutputStream on dstf.
                    if (outStream != null) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(new File(paths[0]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If the source cannot be opened, the name is still returned even though
                        // nothing was written.
                        if (fis == null)
                            return dstName;
                        LogHelper.warn("imagecopy", "outStream:fis:" + fis);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(dstf));

                        // As in copyImage, a single read of available() plus 8 bytes decides how
                        // much is copied.
                        int size = bis.available() + 8;
                        byte[] bt = new byte[size];
                        LogHelper.warn("imagecopy", "outStream:size:" + size);
                        int len;
                        if ((len = bis.read(bt)) != -1) {
                            bos.write(bt, 0, len);
                        }
                        bos.flush();
                        bis.close();
                        bos.close();

                        outStream.close();
                        fis.close();
                        LogHelper.warn("imagecopy", "image copy ok:fname-->"
                                + dstName);
                        return dstName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return null;
    }

    /**
     * Reads the album art attached to a song row in the external audio media table. Returns null
     * when the provider has no file for it, and otherwise returns whatever BitmapFactory decodes,
     * which is null if the data is not an image.
     */
    public static Bitmap getArtAlbum(Activity activity, long songId) {
        getFileRootDir();
        Uri uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        ParcelFileDescriptor pfd;
        try {
            pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null)
                return null;
        } catch (FileNotFoundException e) {
            return null;
        }
        Bitmap bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
        LogHelper.warn("imagecopy", "getArtAlbum:imageid:" + songId);
        return bm;
    }

    public static String getFileName(String path) {
        // Takes everything after the last slash and appends ".jpeg": "/a/b/pic.png" gives
        // "pic.png.jpeg". Without a slash, lastIndexOf gives -1, so the whole string is kept.
        return path.substring(path.lastIndexOf("/") + 1) + ".jpeg";
    }

    public static String getFileRootDir() {
        FileRootDir = FileUtils.getSDDirt() + "/" + MediaServerPics;
        File dir = new File(FileRootDir);
        if (!dir.exists())
            dir.mkdir();
        return FileRootDir;
    }

    /**
     * path is resolved inside FileRootDir, so callers pass a name as returned by copyImage or
     * copyImageByMedia.
     */
    public static Bitmap getImage(String path) {
        getFileRootDir();
        File f = new File(FileRootDir + "/" + path);
        if (!f.exists())
            return null;
        try {
            FileInputStream fis = new FileInputStream(f);
            return BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

    }

    public static Bitmap getMusicBitemp(Context cx, long song_id, long album_id) {
        getFileRootDir();
        Bitmap bm = null;
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        if (album_id < 0 && song_id < 0) {
            return null;
        }
        try {
            if (album_id < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/"
                        + song_id + "/albumart");
                ParcelFileDescriptor pfd = cx.getContentResolver()
                        .openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd
                            .getFileDescriptor());
                }

            } else {
                Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
                ParcelFileDescriptor pfd = cx.getContentResolver()
                        .openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd
                            .getFileDescriptor());
                }

            }

        } catch (FileNotFoundException ex) {
            // no artwork available
        }
        return bm;
    }

    /**
     * mkdir creates only the last level, so the storage directory itself must already exist.
     */
    public static void makeRootDir() {
        getFileRootDir();
        File dir = new File(FileRootDir);
        if (!dir.exists())
            dir.mkdir();
    }

    /**
     * Leaves folder creation to MediaFile, built from the activity's content resolver; an
     * IOException is printed and otherwise ignored.
     */
    public static void mkdirByMedia(Activity activity) {
        getFileRootDir();
        File dir = new File(FileRootDir);

        try {
            MediaFile mf = new MediaFile(activity.getContentResolver(), dir);
            mf.mkdir();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
