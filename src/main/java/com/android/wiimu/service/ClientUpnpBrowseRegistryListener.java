/*
 * Reacts to UPnP browse events. A device addition is logged and passed to the optional callback. A
 * removal drops the device's pooled provider and then notifies the callback. A service-provider
 * event builds a fresh ClientDlnaServiceProvider for the item's device, stores it in the pool
 * under the device's upnp uuid, and runs the item's service provider with it. serviceCallback
 * stays null when the no-argument constructor is used, and callback calls are then skipped.
 */
package com.android.wiimu.service;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.WiimuServiceProviderItem;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.zentalia.log.ZentaliaLog;

public class ClientUpnpBrowseRegistryListener extends WiimuUpnpBrowseListener {

    LPServiceCallback serviceCallback;

    public ClientUpnpBrowseRegistryListener() {}

    public ClientUpnpBrowseRegistryListener(LPServiceCallback serviceCallback) {
        this();
        this.serviceCallback = serviceCallback;
    }

    /**
     * Always returns a new provider for a non-null device, replacing any pooled one.
     */
    private ClientDlnaServiceProvider getClientDeviceServiceProvider(DeviceItem device){
        if(device == null){
            return null;
        }
        ClientDlnaServiceProvider lpService = null;
        lpService = ClientDlnaServiceProviderPool.me().getDlanHelper(device.getUpnp_uuid());
        // The old entry must be removed first, because addDlnaHelper ignores a uuid that is
        // already present and would keep the stale provider.
        if(lpService != null){
            ClientDlnaServiceProviderPool.me().removeDlnaHelper(device.getUpnp_uuid());
            lpService = null;
        }
        if(lpService == null){
            lpService = new ClientDlnaServiceProvider(device);
        }

        ClientDlnaServiceProviderPool.me().addDlnaHelper(device.getUpnp_uuid(), lpService);
        return lpService;
    }


    private void deleteClientDeviceServiceProvider(DeviceItem device){
        if(device == null){
            return ;
        }
        ClientDlnaServiceProvider lpService = null;
        lpService = ClientDlnaServiceProviderPool.me().getDlanHelper(device.getUpnp_uuid());
        if(lpService != null) {
            ClientDlnaServiceProviderPool.me().removeDlnaHelper(device.getUpnp_uuid());
            lpService = null;
        }
        return;
    }


    @Override
    public void deviceAdded(DeviceItem device) {
        super.deviceAdded(device);
        // device.getDevStatus() is dereferenced here, so a null device or status throws before the
        // callback runs.
        ZentaliaLog.i("UPNP-SEARCH", "device added:"+device.getDevStatus().getSSID());
        if(serviceCallback != null){
            serviceCallback.LPServiceAdd(device);
        }
    }

    @Override
    public void deviceRemoved(DeviceItem device) {
        super.deviceRemoved(device);
        ZentaliaLog.i("UPNP-SEARCH", "device removed:"+device.getDevStatus().getSSID());
        // The pool is cleaned before the callback, so the callback cannot find this device's
        // provider any more.
        deleteClientDeviceServiceProvider(device);
        if(serviceCallback != null){
            serviceCallback.LPServiceRemove(device);
        }
    }

    @Override
    public void onServiceProviderListener(WiimuServiceProviderItem item) {
        super.onServiceProviderListener(item);
        if(item == null){
            return;
        }
        // A null device item yields a null provider, and the execute step is skipped.
        final ClientDlnaServiceProvider provider = getClientDeviceServiceProvider(item.getDeviceItem());
        if(provider != null){
            item.getServiceProvider().execute(provider);
        }
    }
}
