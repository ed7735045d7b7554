/*
 * Starts a background scan of external storage and, once it completes, brings the media database
 * in line with the results through AudioUpdater before passing them on to the caller's listener.
 * The caller's condition is ignored. The wrapping listener drops onScanStart, so the caller's
 * onScanStart is not called.
 */
package org.lanvalia.mediaserver.audio;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class AudioScanner {

    /**
     * 扫描文件时会遍历全部sdcard
     */
    public static void scanAudios(final Context context,
                                  AudioScanCondition condition,
                                  final IAudioScanListener scanListener) {

        // 扫描全部扩展存储
        File file = Environment.getExternalStorageDirectory();
        // The root is fixed to external storage, with depth control on and a limit of 6 path
        // segments.
        condition = new AudioScanCondition(file, true, 6);

        new AudioScanTask(condition, new IAudioScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanning(File scanedFile) {
                if (scanListener != null) {
                    scanListener.onScanning(scanedFile);
                }
            }

            @Override
            public void onScanCompleted(List<File> scanResults) {
                // With no context neither the database is updated nor the caller notified.
                if (context == null) return;
                for (File scanedFile : scanResults) {
                    int id = AudioUpdater.queryFileIDFromMediaDB(context, scanedFile);
                    if (id == -1) { // 若文件还未添加，则添加之
                        // New files go through rename2Mp3 first, and only a non-null result is
                        // added.
                        File newFile = AudioUpdater.rename2Mp3(scanedFile);
                        if (newFile != null) {
                            AudioUpdater.addFile2MediaDB(context, newFile);
                        }
                    }
                }

                // 删除不存在文件
                List<File> lostFiles = AudioUpdater.queryFilesFromMediaDB(context);
                for (File audioFile : lostFiles) {
                    AudioUpdater.deleteFileFromMediaDB(context, audioFile, true);
                }

                // The caller receives the scanned files as found, not the renamed ones.
                if (scanListener != null) {
                    scanListener.onScanCompleted(scanResults);
                }
            }
        }).start();
    }
}
