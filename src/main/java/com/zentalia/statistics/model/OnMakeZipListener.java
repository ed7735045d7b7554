/*
 * Callback for a zip step that carries no data on either outcome.
 */
package com.zentalia.statistics.model;

public interface OnMakeZipListener {
    void onError();
    void onSuccess();
}
