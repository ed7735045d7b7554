/*
 * Runs a recursive directory scan on its own thread, collecting files whose suffix is an accepted
 * audio type and handing the list to an optional listener. The constructor works on a clone of the
 * scan condition and calls onScanStart straight away, on the constructing thread, before the
 * thread starts. A static flag shared by all instances lets only one task scan at a time; a task
 * started while another is scanning ends without a result.
 */
package org.lanvalia.mediaserver.audio;

import java.io.File;
import java.util.LinkedList;

public class AudioScanTask extends Thread {

    /**
     * 是否有task在运行
     */
    public static volatile boolean g_bRunning = false;

    /**
     * Clone taken in the constructor; run reads its root, depth switch and depth limit.
     */
    private AudioScanCondition scanCondition;
    private LinkedList<File> scanResults;
    private IAudioScanListener scanListener;

    /**
     * 构造函数，创建对象
     */
    public AudioScanTask(AudioScanCondition condition, IAudioScanListener listener) {
        if (condition == null) {
            throw new IllegalArgumentException(" AudioScanCondition is null");
        }
        try {
            this.scanCondition = (AudioScanCondition) condition.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(" AudioScanCondition can not be cloned");
        }
        // Filled only by scanFiles on this task's thread and passed unchanged to onScanCompleted.
        scanResults = new LinkedList<File>();
        scanListener = listener;
        if (listener != null) {
            listener.onScanStart();
        }
    }

    /**
     * 开始运行该扫描线程
     */
    @Override
    public void run() {
        // The task is built with no Runnable target, so this call does nothing.
        super.run();
        // While another task has the flag set, this run returns at once without scanning and
        // without calling onScanCompleted. The flag is tested and set as one step, and cleared
        // even when the scan or the listener throws.
        synchronized (AudioScanTask.class) {
            if (g_bRunning) return;
            g_bRunning = true;
        }
        try {
            scanFiles(scanCondition.getRootFile(),
                    scanCondition.isControlDepth(),
                    scanCondition.getMaxDepth());
            if (scanListener != null) {
                scanListener.onScanCompleted(scanResults);
            }
        } finally {
            g_bRunning = false;
        }
    }

    /**
     * 鉴别受支持的文件,递归遍历扫描文件
     */
    private void scanFiles(File pFile, boolean controlDepth, int maxDepth) {
        if (pFile == null) return;
        if (pFile.isDirectory()) {
            boolean hiddenDir = false;
            String path = pFile.getAbsolutePath();
            // Depth is counted as the number of "/" segments in the absolute path, including the
            // empty one before the leading slash: "/sdcard/Music" gives 3.
            String[] pathArray = path.split("/");
            for (String lvl : pathArray) {
                // Any segment starting with "." skips the directory, whether the dot is on the
                // directory itself or on an ancestor.
                if (lvl.startsWith(".")) {
                    hiddenDir = true;
                    break;
                }
            }
            if (hiddenDir) return; // 隐藏目录不遍历

            if (controlDepth) {
                // With maxDepth 6, "/a/b/c/d/e" (6 segments) is still listed, but "/a/b/c/d/e/f"
                // (7) is skipped; files are not depth-checked, only the directory they sit in.
                if (pathArray.length > maxDepth) {
                    return;
                }
                File[] files = pFile.listFiles();
                // listFiles returns null when the directory cannot be read; that directory is then
                // skipped.
                if (files != null) {
                    for (File f : files) {
                        scanFiles(f, controlDepth, maxDepth);
                    }
                }
            } else {
                File[] files = pFile.listFiles();
                if (files != null) {
                    for (File f : files) {
                        scanFiles(f, controlDepth, maxDepth);
                    }
                }
            }
        } else {
            String fName = pFile.getName();
            int index = fName.lastIndexOf(".");
            // Names without a dot are never collected.
            if (index != -1) {
                String suffix = fName.substring(index).toLowerCase();
                if (AudioFileTypeManager.isSupportedMimeType(suffix)) {
                    scanResults.add(pFile);
                }
            }
        }
    }
}
