package com.android.wiimu.firmwarex;

/**
 * The caller's view of a firmware upgrade: one progress bar of 0-100 (download 0-33, write 33-66,
 * reboot 66-100) and the ways it can end.
 */
public interface IOnFirmwareUpdater {
    void onStart();

    void onDownload(int percent);

    void onWrite(int percent);

    void onComplete(int percent);

    void onRebooting(int percent);

    void onRebootSuccess();

    /**
     * Reboot, download and write failures each have their own callback; onFailure also carries a
     * code.
     */
    void onRebootFailed(Exception e);

    void onDownloadFailed(Exception e);

    void onWriteFailed(Exception e);

    void onFailure(int code, Exception e);

    void onStartFailed();

    void onTimeout();

    void onAbortFailed();
}
