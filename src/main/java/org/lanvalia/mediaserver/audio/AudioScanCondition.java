package org.lanvalia.mediaserver.audio;

import java.io.File;

/**
 * Where an audio scan starts and how deep it goes (maxDepth counts the segments of a folder's absolute path).
 */
public class AudioScanCondition implements Cloneable {
    private File rootFile;
    private boolean controlDepth;
    private int maxDepth;

    public AudioScanCondition(File rootFile, boolean controlDepth, int maxDepth) {
        this.rootFile = rootFile;
        this.controlDepth = controlDepth;
        this.maxDepth = maxDepth;
    }

    public File getRootFile() {
        return rootFile;
    }

    public boolean isControlDepth() {
        return controlDepth;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * A shallow copy, sharing rootFile; File is immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
