/*
 * Callback for a config fetch: a device list, or an exception plus an int status.
 */
package com.zentalia.statistics.model;

import java.util.List;

public interface OnGetAppConfigListener {
    void onSuccess(List<String> devices);
    void onFail(Exception e,int netStatus);
}
