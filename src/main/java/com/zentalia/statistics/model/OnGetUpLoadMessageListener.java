/*
 * Callback handing over a parsed UpLoadMessage on success, or the exception on failure.
 */
package com.zentalia.statistics.model;

import com.zentalia.statistics.bean.UpLoadMessage;

public interface OnGetUpLoadMessageListener {
    void onSuccess(UpLoadMessage upLoadMessage);
    void onFaile(Exception e);
}
