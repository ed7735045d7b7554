/*
 * Callback for a file copy: the resulting path on success, the exception otherwise.
 */
package com.zentalia.statistics.model;

public interface OnCopyFileListener {
    void onSuccess(String filePath);
    void onFaile(Exception e);
}
