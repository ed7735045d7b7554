package org.lanvalia.mediaserver.audio;

import java.io.File;
import java.util.List;

/**
 * Progress of an audio scan.
 */
public interface IAudioScanListener {
    void onScanStart();

    void onScanning(File scanedFile);

    /** The audio files found, on the scan thread. */
    void onScanCompleted(List<File> scanResults);
}
