/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the Seek unit.
 */
package org.teleal.cling.support.model;

/**
 * Cling also has other units, such as ABS_TIME.
 */
public enum SeekMode {
    /** Target is a track-relative time, "H:MM:SS". */
    REL_TIME
}
