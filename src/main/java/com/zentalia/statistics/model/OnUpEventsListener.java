/*
 * Callback for an events upload; on expiry it receives a list of event strings rather than a
 * message.
 */
package com.zentalia.statistics.model;

import com.zentalia.statistics.bean.EventBackData;

import java.util.List;

public interface OnUpEventsListener {
    void onSuccess(EventBackData eventBackData);
    void onError(String message);
    void onExpire(List<String> failEvents);
}
