/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the media the speaker holds (GetMediaInfo),
 * handed to the callback's received(...); the callers read the outputs from the invocation itself.
 */
package org.teleal.cling.support.model;

/**
 * Empty, unlike Cling's MediaInfo, which holds the outputs.
 */
public class MediaInfo {
}
