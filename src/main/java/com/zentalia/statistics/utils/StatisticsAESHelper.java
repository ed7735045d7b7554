package com.zentalia.statistics.utils;

import java.io.File;

public class StatisticsAESHelper {

    private static final String KEY = "AES_KEY_16_CHARS";
    private static final String AES = "AES";

    /**
     * Replaces each plain file with an encrypted copy in the same directory, named with "AES" in
     * front, e.g. "log.txt" becomes "AESlog.txt". Directories are walked recursively. Directories
     * whose name contains "firmware" in any case are skipped.
     */
    public void encrypt(String path) {
        File file = new File(path);
        if (file.isFile()) {
            // Any name containing "AES" is treated as already encrypted. A second run leaves it
            // alone, and a plain file with "AES" in its name is never encrypted.
            if (file.getName().contains(AES)) {
                return;
            }
            String outPath = file.getParent() + File.separator + AES;
            StatisticsAESUtil.encryptFile(file, file.getName(), outPath, KEY);
            // The original is deleted only after encryptFile returns. Its I/O errors surface as
            // RuntimeException, so a failed copy leaves the original in place.
            file.delete();
        } else {
            File[] files = file.listFiles();
            // listFiles gives null for a missing path or a read error, and then nothing is done.
            int size = files == null ? 0 : files.length;
            for (int i = 0; i < size; i++) {
                File f = files[i];
                if (f == null) {
                    continue;
                }
                if (f.isFile()) {
                    if (f.getName().contains(AES)) {
                        continue;
                    }
                    String outPath = f.getParent() + File.separator + AES;
                    StatisticsAESUtil.encryptFile(f, f.getName(), outPath, KEY);
                    f.delete();
                } else {
                    if (f.getName().toLowerCase().contains("firmware")) {
                        continue;
                    } else {
                        encrypt(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    public void decrypt(String path) {
        File file = new File(path);
        if (file.isFile()) {
            //解密文件
            String outPath = file.getParent() + File.separator;
            if (!file.getName().contains(AES)) {
                return;
            }
            // Every "AES" in the name is removed, not just the leading one, e.g. "AESlog.txt"
            // becomes "log.txt".
            StatisticsAESUtil.decryptFile(file, file.getName().replace(AES, ""), outPath, KEY);
            file.delete();
        } else {
            File[] files = file.listFiles();
            int size = files == null ? 0 : files.length;
            for (int i = 0; i < size; i++) {
                File f = files[i];
                if (f == null) {
                    continue;
                }
                if (f.isFile()) {
                    //解密文件
                    if (!f.getName().contains(AES)) {
                        continue;
                    }
                    String outPath = f.getParent() + File.separator;
                    StatisticsAESUtil.decryptFile(f, f.getName().replace(AES, ""), outPath, KEY);
                    f.delete();
                } else {
                    if (f.getName().toLowerCase().contains("firmware")) {
                        continue;
                    } else {
                        decrypt(f.getAbsolutePath());
                    }
                }
            }
        }
    }
}
