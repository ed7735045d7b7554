package com.android.wiimu.firmwarex;

/**
 * Reports of the new-protocol upgrade driver (FirmwareNewUpdater) to FirmwareDownManager.
 */
public interface OnFirmwareUpdateListener {
    void onStart();

    void onCompleted();

    /** A status report that keeps polling (downloading, writing, write finished, unknown). */
    void onUpdate(FirmwareStatus status, String source);

    /** Download or write failed; status and source are null after repeated request failures. */
    void onUpdateFailed(FirmwareStatus status, String source);

    void onStartFailed();

    /** The speaker does not know the new status command: the legacy path takes over. */
    void onUpdateNocmd();

    /**
     * Spelled onTimout; implementations must override it under this exact name or they will not
     * compile.
     */
    void onTimout();
}
