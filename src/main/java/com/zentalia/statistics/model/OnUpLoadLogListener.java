/*
 * Callback for a log upload: a map of upload info, or the exception on failure.
 */
package com.zentalia.statistics.model;

import java.util.Map;

public interface OnUpLoadLogListener {
    void onSuccess(Map<String,Object> loadInfo);
    void onFaile(Exception e);
}
