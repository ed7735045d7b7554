/*
 * Callback for a device upload: the DeviceBackData reply, or an error message.
 */
package com.zentalia.statistics.model;

import com.zentalia.statistics.bean.DeviceBackData;

public interface OnUpDeviceListener {
    void onSuccess(DeviceBackData deviceBackData);
    void onError(String message);
}
