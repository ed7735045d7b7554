/*
 * Reacts to UPnP registry events for local and remote devices. An addition is sorted by type into
 * DlnaPlayerData and recorded in the online and SSDP scan maps. A background thread then queries
 * the device's control info, and the reply sets its master or slave role, status and slave list
 * before the item is stored in WiimuUpnpDeviceManager and given a new DlnaServiceProvider. A
 * removal undoes the maps, the manager entry, the provider and the registry entry, then notifies
 * the outer WiimuUpnpBrowseListener.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.onlineprotect.OnlineDevcieManager;
import com.android.wiimu.onlineprotect.entity.IPScanEntity;
import com.android.wiimu.onlineprotect.utils.IPScanUtils;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.android.wiimu.utils.WiimuWifiScanner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class InnerWiimuUpnpBrowseListener  extends DefaultRegistryListener {

    /**
     * Taken only in deviceRemove, so removals from registry callbacks and from
     * removeDeviceByStatusUUID run one at a time.
     */
    private  ReentrantLock upnplock = new ReentrantLock();

    public InnerWiimuUpnpBrowseListener(WiimuUpnpBrowseListener wiimuUpnpBrowseListener) {
        this.wiimuUpnpBrowseListener = wiimuUpnpBrowseListener;
    }

    /**
     * Receives deviceAdded, deviceRemoved and onServiceProviderListener notifications; every use
     * checks it for null first.
     */
    WiimuUpnpBrowseListener wiimuUpnpBrowseListener = null;



    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        super.localDeviceAdded(registry, device);

        this.deviceAdded(device);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        super.localDeviceRemoved(registry, device);
        this.deviceRemoved(device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        super.remoteDeviceAdded(registry, device);

        this.deviceAdded(device);
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        super.remoteDeviceDiscoveryFailed(registry, device, ex);
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        super.remoteDeviceDiscoveryStarted(registry, device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        super.remoteDeviceRemoved(registry, device);
        this.deviceRemoved(device);
    }

    /**
     * Applies a getControlDeviceInfo reply. MultiType "1" makes the item master when
     * ZentaliaManager reports an AP connection or the device IP equals the literal below,
     * otherwise slave. MultiType "0" makes it slave, and any other value or a missing key leaves
     * the item untouched. Example: MultiType "1" and SlaveMask "1" off AP, with Status present,
     * give pend slave "slave" and pend mask "mask".
     */
    private void executeControlDeviceCallback(DeviceItem dev_Item,Map res){

        if (res!=null&&res.containsKey("MultiType")){

            String multiType = res.get("MultiType").toString();
            String slaveMask = res.get("SlaveMask").toString();

            //1.判断是不是master还是slave
            if (multiType.equals("1")) {
                //判断是否是wifi配网
                if (ZentaliaManager.getInstance().isWifiConnectAP == true || dev_Item.getDevStatus().getIP().equals("10.10.10.254")) {
                    dev_Item.setPendSlave("master");
                } else {
                    dev_Item.setPendSlave("slave");
                }
            } else if (multiType.equals("0")) {
                dev_Item.setPendSlave("slave");
            } else {
                return;
            }

            if (res.containsKey("Status")) {
                // The parsed Status replaces the item's whole status object, Internet is then
                // forced to 1, and the manager's stored item for this uuid gets the same object.
                DeviceItemStatus deviceItemStatus = WiimuDeviceUtils.getMasterDeviceStatus(res.get("Status").toString());
                dev_Item.setDevStatus(deviceItemStatus);

                dev_Item.getDevStatus().setInternet(1);
                dev_Item.setPendMask(slaveMask.equals("1") ? "mask" : "unmask");

                dev_Item.getDevStatus().setSSID(deviceItemStatus.getSSID());
                dev_Item.getDevStatus().setDeviceName(deviceItemStatus.getDeviceName());
                dev_Item.getDevStatus().setGroupName(deviceItemStatus.getGroupName());
                dev_Item.getDevStatus().setProject(deviceItemStatus.getProject());
                dev_Item.getDevStatus().setUpnp_version(deviceItemStatus.getUpnp_version());

                //将更新的Master信息同步到 wiimu 中
                DeviceItem wmdi = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(dev_Item.getUpnp_uuid());
                if (wmdi != null) {
                    wmdi.setDevStatus(deviceItemStatus);
                }
            }

            //2.判断是否是多房间
            if (multiType.equals("1")) {
                //判断是否存在此Master，若存在，则去除，并重新添加此与slaves
                WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(dev_Item.getUpnp_uuid());
                removeDeviceByStatusUUID(dev_Item);
                updateDlna(dev_Item);

                //判断是否存在 slave
                if (res.containsKey("SlaveList")) {
                    List<DeviceItem> devSlaveList = WiimuDeviceUtils.getSlaveDevices(res.get("SlaveList").toString());
                    if (devSlaveList != null && devSlaveList.size() > 0) {
                        for (int i = 0; i < devSlaveList.size(); i++) {
                            DeviceItem item = devSlaveList.get(i);
                            // Each slave parsed from SlaveList records the master's uuid as its
                            // router and is added to the manager without a DlnaServiceProvider.
                            item.getDevStatus().setRouter(dev_Item.getUpnp_uuid());
                            WiimuUpnpDeviceManager.me().addDeviceItem(item);
                        }
                    }
                }
            } else if (multiType.equals("0")) {   //判断是否是wifi配网

                // When isWiimuWifi holds, the router becomes the first item of
                // getMasterUpnpDeviceItems; with a null or empty list it stays as parsed.
                if(WiimuWifiScanner.isWiimuWifi(ZentaliaManager.getInstance().getContext().getApplicationContext())){
                    List<DeviceItem> devaddressed =  WiimuUpnpDeviceManager.me().getMasterUpnpDeviceItems();
                    if (devaddressed != null && devaddressed.size() > 0) {
                        DeviceItem devaddr = devaddressed.get(0);
                        dev_Item.getDevStatus().setRouter(devaddr.getUpnp_uuid());
                    }
                }
                updateDlna(dev_Item);
            }
        }
    }
    /**
     * A media server is only registered as a media source and stops here. Renderers and other
     * types become DeviceItems, and for other types any embedded MediaServer children are
     * registered too. indexOf > 0 matches the name inside a full urn type string.
     */
    private void deviceAdded(Device device) {
        if(device==null)
            return;
        String type = device.getType().toString();
        if (type.indexOf("MediaServer") > 0) {
            DlnaPlayerData.me().addMediaServer(device);
            return;
        }else if(type.indexOf("MediaRenderer") > 0){
            DlnaPlayerData.me().addMediaRenderer(device);
        }else{
            Device[] devices = device.getEmbeddedDevices();
            for(int i = 0 ; i < devices.length;i++){
                Device dev = devices[i];
                String type1 = dev.getType().toString();
                if (type1.indexOf("MediaServer") > 0){
                    DlnaPlayerData.me().addMediaServer(dev);
                }
            }
        }

        DeviceItem devItem = WiimuDeviceUtils.convertDeviceItem(device);
        // Both maps are filled at once, before any info reply arrives.
        OnlineDevcieManager.onlineDevMap.put(devItem.getDevStatus().getIP(), devItem.getUpnp_uuid());
        IPScanUtils.ssdpScanMap.put(devItem.getUpnp_uuid(), new IPScanEntity(devItem.getDevStatus().getIP(), devItem.getUpnp_uuid()));
        ThreadGetControlDeviceInfo thread = new ThreadGetControlDeviceInfo(device,devItem);
        thread.start();
    }
    /**
     * The counter is checked before each query: calls 1 to 7 increment it, and the eighth entry,
     * reached only after seven failures, gives up. If by then the manager holds no item with this
     * uuid, the device is also dropped from the registry.
     */
    private class ThreadGetControlDeviceInfo extends Thread{
        Device device;
        DeviceItem devItem;
        private  int tryGetTime = 0;
        private final int MaxGetTime = 7;
        public ThreadGetControlDeviceInfo(Device device,DeviceItem devItem){
            this.device = device;
            this.devItem = devItem;
        }

        private void getControlDeviceInfo(){
            if (tryGetTime<MaxGetTime){
                tryGetTime++;
            }else
            {
                boolean needRemove = false;
                if (WiimuUpnpDeviceManager.me().getDeviceItemByuuid(devItem.getUpnp_uuid()) == null){
                    needRemove = true;
                }
                if (needRemove){
                    removeDeviceByRegister(device);
                }
                return;
            }

            try {
                WiimuUpnpActionCaller.getRenderingControlHelper().getControlDeviceInfo(device, new IWiimuActionCallback() {
                    @Override
                    public void success(Map res) {
                        executeControlDeviceCallback(devItem,res);
                    }

                    @Override
                    public void failure(Exception ex) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        getControlDeviceInfo();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        public void run() {
            super.run();
            getControlDeviceInfo();
        }
    }

    /**
     * The UDN string serves as the uuid key for the maps filled in deviceAdded and for
     * deviceRemove; values().remove drops a single entry with that value.
     */
    private void deviceRemoved(Device device) {
        if(device==null)
            return;

        String uname = device.getIdentity().getUdn().toString();
        if(uname!=null){
            OnlineDevcieManager.onlineDevMap.values().remove(uname);
            IPScanUtils.ssdpScanMap.remove(uname);
            deviceRemove(uname);
        }


        DeviceType devType =  device.getType();
        if(devType==null)
            return;
        String type = devType.toString();
        if(type==null)
            return;
         // Renderers are removed by uuid inside deviceRemove; only media servers are removed here.
         if (type.indexOf("MediaServer") > 0) {
            DlnaPlayerData.me().removeMediaServer(device);
        }
    }

    /**
     * Does nothing unless the manager holds an item for uuid. Otherwise it drops the renderer's
     * registry entry, its provider, its renderer record and the manager item, in that order. The
     * listener then gets the item captured before removal.
     */
    public void deviceRemove(String uuid){

        upnplock.lock();
        DeviceItem devItem = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(uuid);

        if (devItem != null) {
            Device device = DlnaPlayerData.me().getMediaRenderByuuid(uuid);
            this.removeDeviceByRegister(device);

            DlnaServiceProviderPool.me().removeDlnaHelper(uuid);
            DlnaPlayerData.me().removeMediaRenderByuuid(uuid);
            WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(uuid);
            if (this.wiimuUpnpBrowseListener != null) {
                this.wiimuUpnpBrowseListener.deviceRemoved(devItem);
            }
        }
        upnplock.unlock();
    }
    /**
     * Returns silently while the UPnP service is unconnected, because the template then yields no
     * registry. Registry errors are printed and not rethrown.
     */
    private void removeDeviceByRegister(Device device) {
        if(device==null)
            return;
        WiimuUpnpTemplate wiimuUpnpTemplate =  ZentaliaManager.getInstance().getWiimuUpnpTemplate();
        if(wiimuUpnpTemplate==null){
            return;
        }
        Registry registry = wiimuUpnpTemplate.getRegistryListener();
        if(registry==null){
            return;
        }
        try {
            if (device instanceof LocalDevice) {
                registry.removeDevice((LocalDevice) device);
            } else if (device instanceof RemoteDevice) {
                registry.removeDevice((RemoteDevice) device);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Stops at the first hit. If the uuid matches, this device is already listed and loses its
     * entry, with no UI notification, and its provider. Otherwise, the first other item whose
     * status is equal is fully removed through deviceRemove, which notifies the listener.
     */
    private void removeDeviceByStatusUUID(DeviceItem dev_item){
        //获取当前的DeviceItem列表
        boolean bContains = false;
        List<DeviceItem> list = WiimuUpnpDeviceManager.me().getMasterUpnpDeviceItems();
        if (list == null || list.isEmpty())
            return;

        //如果设备列表中已存在相同的UUID,需要移除原item
        int max = list.size();
        for (int i = 0; i < max; i++) {
            DeviceItem devItem = list.get(i);
            if (dev_item.getUpnp_uuid().equals(devItem.getUpnp_uuid())) {
                bContains = true;
                break;
            }
            else {
                if(dev_item.getDevStatus().equals(devItem.getDevStatus())){
                    deviceRemove(devItem.getUpnp_uuid());;
                    break;
                }
            }
        }

        if (bContains == true) {
            WiimuUpnpDeviceManager.me().removeDeviceItemWithNoUiNotify(dev_item.getUpnp_uuid());

            DlnaServiceProviderPool.me().removeDlnaHelper(dev_item.getUpnp_uuid());
        }
    }
    /**
     * Adds or updates the item, then always installs a new DlnaServiceProvider built from it and
     * discards any pooled one. The listener hears deviceAdded before the provider pairing.
     */
    private void updateDlna(DeviceItem dev_Item){
        if(dev_Item==null){
            return;
        }
        DeviceItem devItem  = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(dev_Item.getUpnp_uuid());
        if(devItem==null){
            WiimuUpnpDeviceManager.me().addDeviceItem(dev_Item);
        }
        else{
            WiimuUpnpDeviceManager.me().updateDeivceItem(dev_Item);
        }

        DlnaServiceProvider serviceProvider =  DlnaServiceProviderPool.me().getDlanHelper(dev_Item.getUpnp_uuid());
        if(serviceProvider!=null){
            DlnaServiceProviderPool.me().removeDlnaHelper(dev_Item.getUpnp_uuid());
            serviceProvider = null;
        }
        if(serviceProvider == null){
            serviceProvider = new DlnaServiceProvider(dev_Item);
        }

        DlnaServiceProviderPool.me().addDlnaHelper(dev_Item.getUpnp_uuid(), serviceProvider);
        if(wiimuUpnpBrowseListener!=null){
            wiimuUpnpBrowseListener.deviceAdded(dev_Item);
            WiimuServiceProviderItem serviceProviderItem = new WiimuServiceProviderItem();
            serviceProviderItem.setDeviceItem(dev_Item);
            serviceProviderItem.setServiceProvider(serviceProvider);
            wiimuUpnpBrowseListener.onServiceProviderListener(serviceProviderItem);
        }
    }


}
