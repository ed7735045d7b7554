/*
 * Callback for one event upload with three outcomes: the reply, error text, or expiry text.
 */
package com.zentalia.statistics.model;

import com.zentalia.statistics.bean.EventBackData;

public interface OnUpEventListener {
    void onSuccess(EventBackData eventBackData);
    void onError(String message);
    void onExpire(String message);
}
