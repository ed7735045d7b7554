/*
 * Static helpers for the statistics SDK. Every setting is read and written through one private
 * SharedPreferences file, with typed wrappers for the server's level list, the stored event-stream
 * credentials and the current device id. Each of these is stored as a string, and lists and beans
 * are stored as Gson JSON. The remaining methods stand alone: random hex ids, local timestamps,
 * recursive file copy, zipping a folder, HMAC-SHA256 and SHA-256, built on the JDK and the shared
 * hex converter.
 */
package com.zentalia.statistics.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.wiimu.utils.ByteIntConverter;
import com.android.wiimu.utils.GsonUtil;
import com.zentalia.statistics.bean.DeviceBackData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the statistics SDK: its settings (prefs "LOCAL_CONFIG": install uuid, event-stream
 * credentials, levels to report, current device), time, files and hashing.
 */
public class ToolUtils {

    /**
     * All settings share this one private file, so keys must be unique across the SDK.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.APPCONFIG1, Context.MODE_PRIVATE);
    }

    public static String ReadConfigStringData(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void WriteConfigData(Context context, String key, String value) {
        // commit writes synchronously on the calling thread; its success result is ignored.
        prefs(context).edit().putString(key, value).commit();
    }

    public static String randomHexString(int len) {
        // Rounds up to whole bytes and cuts the hex down to len characters, so odd lengths work:
        // len 5 asks for 3 random bytes and keeps the first 5 hex characters.
        byte[] bytes = new byte[(len + 1) / 2];
        new SecureRandom().nextBytes(bytes);
        return bytesToHex(bytes).substring(0, len);
    }

    /** The levels the server lets this app report; null until a registration reply has set them. */
    public static List<String> getNeedLoadLevel(Context context) {
        String json = ReadConfigStringData(context, Constants.NEED_LEVEL, null);
        // The stored value is the JSON string array written by setNeedLoadLevel.
        return json == null ? null : GsonUtil.parseJsonToList(json, String[].class);
    }

    public static void setNeedLoadLevel(Context context, List<String> levels) {
        WriteConfigData(context, Constants.NEED_LEVEL, GsonUtil.parseBeanToJson(levels));
    }

    public static String getNowTime() {
        // Formats in the device's default time zone; Locale.US keeps the digits ASCII whatever the
        // phone's language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Copies a file, or the contents of a folder, into the folder dstDir (made if missing). */
    public static boolean copy(String srcPath, String dstDir) throws IOException {
        File src = new File(srcPath);
        // A missing source, or a destination folder that cannot be made, returns false before
        // anything is copied.
        if (!src.exists()) {
            return false;
        }
        File dst = new File(dstDir);
        if (!dst.isDirectory() && !dst.mkdirs()) {
            return false;
        }
        if (src.isFile()) {
            // A file of the same name already in dstDir is overwritten.
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(new File(dst, src.getName()))) {
                byte[] buffer = new byte[8192];
                int r;
                while ((r = in.read(buffer)) != -1) {
                    out.write(buffer, 0, r);
                }
            }
            return true;
        }
        // For a folder, its contents rather than the folder itself land in dstDir, and subfolders
        // recurse into same-named subfolders. Example: copy("a", "b") with a/x.txt and a/s/y.txt
        // gives b/x.txt and b/s/y.txt. An empty or unlistable folder counts as success.
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!copy(f.getPath(), f.isFile() ? dstDir : new File(dst, f.getName()).getPath())) {
                    // The first failure stops the walk and returns false, leaving the files
                    // already copied in place.
                    return false;
                }
            }
        }
        return true;
    }

    /** Zips every file under srcDir, named by its path relative to srcDir, into zipFile. */
    public static boolean makeZIP(String srcDir, String zipFile) throws IOException {
        File src = new File(srcDir);
        File zip = new File(zipFile);
        // The zip's parent folder is made if it is missing.
        if (!src.exists() || (!zip.getParentFile().isDirectory() && !zip.getParentFile().mkdirs())) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, src, "");
        }
        return true;
    }

    private static void addToZip(ZipOutputStream out, File f, String name) throws IOException {
        // Folders add no entries of their own, so empty folders do not appear in the zip.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File c : files) {
                    addToZip(out, c, name.isEmpty() ? c.getName() : name + "/" + c.getName());
                }
            }
            return;
        }
        // Each entry is closed before the next putNextEntry, as ZipOutputStream requires.
        out.putNextEntry(new ZipEntry(name.isEmpty() ? f.getName() : name));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int r;
            while ((r = in.read(buffer)) != -1) {
                out.write(buffer, 0, r);
            }
        }
        out.closeEntry();
    }

    /** True when no event-stream credentials are stored or their expiry time (epoch ms) has passed. */
    public static boolean isExpire(Context context) {
        DeviceBackData.ApiBean.DataBean data = ReadAwsMsg(context);
        if (data == null) {
            return true;
        }
        try {
            // Example: an expire of 1000 lies in the past, so the credentials count as expired; a
            // value that is not a number counts as not expired.
            return Long.parseLong(data.getExpire()) < System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void SaveAwsMsg(Context context, DeviceBackData.ApiBean.DataBean data) {
        // Replaces any earlier credentials; isExpire and ReadAwsMsg read this same key.
        WriteConfigData(context, Constants.AWS_MSG, GsonUtil.parseBeanToJson(data));
    }

    public static DeviceBackData.ApiBean.DataBean ReadAwsMsg(Context context) {
        String json = ReadConfigStringData(context, Constants.AWS_MSG, null);
        return json == null ? null : GsonUtil.parseJsonToBean(json, DeviceBackData.ApiBean.DataBean.class);
    }

    public static String getNowOptionDevice(Context context) {
        // Gives an empty string when no device has been set.
        return ReadConfigStringData(context, Constants.OPTION_DEVICE_UID, "");
    }

    public static void setNowOptionDevice(Context context, String deviceID) {
        WriteConfigData(context, Constants.OPTION_DEVICE_UID, deviceID);
    }

    /**
     * The key is used as raw bytes and the data as UTF-8; the raw 32-byte MAC is returned.
     */
    public static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex SHA-256 of the text's UTF-8 bytes. */
    public static String getSHA256(String text) {
        try {
            // SHA-256 is a required JDK algorithm, so the exception path is not expected; it is
            // rethrown unchecked.
            return bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return ByteIntConverter.bytesToHexString(bytes);
    }
}
