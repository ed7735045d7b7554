package com.android.wiimu.service;

import com.android.wiimu.model.DeviceItem;

/**
 * The app's view of discovery: a speaker found (with its role and status) or gone.
 */
public interface LPServiceCallback {

    void LPServiceAdd(DeviceItem item);

    void LPServiceRemove(DeviceItem item);
}
