/*
 * Shared log tag used by the setup flow's Log calls.
 */
package com.android.wiimu.softlink.modle;

/**
 * 日志文件tag
 */
public interface LOGTAG {
    String SETUP_TAG = "SETUP_TAG";

}
