/*
 * Keeps one process-wide, insertion-ordered table of discovered UPnP devices, keyed by each item's
 * UPnP uuid and reached through the static instance returned by me(). Writers and most readers go
 * through one ReentrantLock. lock() and unlock() are public, so a caller can hold the table steady
 * across several calls; because the lock is reentrant, the nested calls from that same thread do
 * not block. Master devices are the items whose pending-slave text is "master". Slaves of a master
 * are the items whose router value equals that master's SSID. Readers hand back new lists, not the
 * map itself.
 */
package com.android.wiimu.upnp.devmanager;

import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.DlnaServiceProviderPool;
import com.android.wiimu.upnp.WiimuUpnpTemplate;
import com.zentalia.log.ZentaliaLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

public class WiimuUpnpDeviceManager {

    private static  WiimuUpnpDeviceManager me = new WiimuUpnpDeviceManager();

    public static WiimuUpnpDeviceManager me() {
        return me;
    }
    private LinkedHashMap<String, DeviceItem> upnpDevices = new LinkedHashMap<String, DeviceItem>();
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Strips "uuid:" and then every "-", so "uuid:12-34" becomes "1234". Null or empty input gives
     * "".
     */
    private String filterUUID(String uuid){
        if(TextUtils.isEmpty(uuid)){
            return "";
        }
        String dev_uuid = "";
        if(uuid.contains("uuid:")){
            dev_uuid = uuid.replaceAll("uuid:","");
        }

        if(dev_uuid.contains("-")){
            dev_uuid = dev_uuid.replaceAll("-","");
        }
        return dev_uuid;
    }
    /**
     * Removes the device from the Cling registry while holding this manager's lock. The overload
     * is picked by the concrete type, and any other Device subtype is left in place. Exceptions
     * are printed and not rethrown, and the finally block still releases the lock.
     */
    private void removeDeviceByRegister(Device dev){
        WiimuUpnpTemplate upnpTemplate = ZentaliaManager.getInstance().getWiimuUpnpTemplate();
        if (upnpTemplate == null) return;
        Registry registry = upnpTemplate.getRegistryListener();
        if(registry != null && dev != null){
            try {
                lock();
                if (dev instanceof LocalDevice) {
                    registry.removeDevice((LocalDevice) dev);
                } else if (dev instanceof RemoteDevice) {
                    registry.removeDevice((RemoteDevice) dev);
                }

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                unlock();
            }

        }

    }
    /**
     * The first item stored for a uuid wins. A later item with the same uuid is ignored here, and
     * only updateDeivceItem replaces it.
     */
    public void addDeviceItem(DeviceItem devItem){
        if(devItem == null)return;

        lock();
        try{
            ZentaliaLog.i("UPNP-SEARCH", "-> add into upnpDevices  " + devItem.getDevStatus().getSSID()  + ", uuid-> " + devItem.getUpnp_uuid());
            if(upnpDevices == null)upnpDevices = new LinkedHashMap<String, DeviceItem>();
            String key = devItem.getUpnp_uuid();

            if(!upnpDevices.containsKey(key)){
                upnpDevices.put(key,devItem);
            }
        }finally {
            unlock();
        }





    }
    /**
     * Under the same lock, it also empties the DLNA service-provider pool and the media server and
     * renderer lists, so those stores are cleared together with the device table.
     */
    public void clearAll(){
        lock();
        try {
            DlnaServiceProviderPool.me().clearPool();
            DlnaPlayerData.me().clearMediaServers();
            DlnaPlayerData.me().clearMediaRenderers();
            if (upnpDevices != null) upnpDevices.clear();
        }finally {
            unlock();
        }
    }
    /**
     * Copies the values in insertion order. Later changes to the map do not show up in the
     * returned list, and edits to the list do not touch the map.
     */
    public List<DeviceItem> getAllDevices(){
        lock();
        List<DeviceItem> temp = new ArrayList<DeviceItem>();
        if(upnpDevices != null){
            temp.addAll(upnpDevices.values());
        }
        unlock();
        return temp;
    }
    public DeviceItem getDeviceItemByuuid(String uuid){
        if(upnpDevices == null)return null;
        lock();
        try {
            if(!upnpDevices.containsKey(uuid))return null;
            return upnpDevices.get(uuid);
        }finally {
            unlock();
        }
    }
    /**
     * Uses exact equality with "master". For items marked "master", "slave" and "master", the
     * count is 2.
     */
    public int getMasterDeviceItemsCount(){
        int count = 0;
        try {
            if(upnpDevices == null)return 0;
            lock();
            for(DeviceItem devItem  :upnpDevices.values()){
                if(devItem.getPendSlave().equals("master")){
                    count++;
                }
            }

        }finally {
            unlock();
        }
        return  count;
    }

    /**
     * The result is a fresh list that holds only the items whose pending-slave value is exactly
     * "master".
     */
    public List<DeviceItem> getMasterUpnpDeviceItems(){
        List<DeviceItem> lst = new ArrayList<DeviceItem>();
        if(upnpDevices == null) return lst;
        lock();
        for(DeviceItem devItem: upnpDevices.values()){
            if(devItem.getPendSlave().equals("master")){
                lst.add(devItem);
            }
        }
        unlock();
        return lst;
    }
    /**
     * Compares each item's router with parentSSID. So for a parent "Living", only the items whose
     * router is "Living" are returned.
     */
    public List<DeviceItem> getSlaveDeviceItems(String parentSSID){
        List<DeviceItem> lst = new ArrayList<DeviceItem>();
        if(upnpDevices == null) return lst;
        lock();

        for(DeviceItem item  :upnpDevices.values()){

            // An item whose router is null is no slave of parentSSID; it is skipped, so nothing
            // here throws while the lock is held.
            String router = item.getDevStatus().getRouter();
            if(router != null && router.equals(parentSSID)){
                lst.add(item);
            }
        }
        unlock();
        return lst;
    }
    public boolean hasDevices(){
        if(upnpDevices == null)return false;
        return upnpDevices.size() > 0;
    }
    public boolean isExistDeviceItemByUUID(String uuid){
        if(upnpDevices == null)return false;
        return upnpDevices.containsKey( uuid);
    }

    public void lock(){
        lock.lock();
    }
    /**
     * A uuid that is not present leaves the map unchanged, but the request is still logged.
     */
    public void removeDeviceItemByuuid(String uuid){
        lock();
        try {
            ZentaliaLog.i("UPNP-SEARCH", "-> remove DeviceItemByuuid  " + uuid);
            if (upnpDevices.containsKey(uuid)) {
                upnpDevices.remove(uuid);
            }
        }finally {
            unlock();
        }

    }


    /**
     * Removes the device item from the list without logging the removal.
     * @param uuid
     */
    public void removeDeviceItemWithNoUiNotify(String uuid){
        lock();
        try {
            if (upnpDevices.containsKey(uuid)) {
                upnpDevices.remove(uuid);
            }
        }finally {
            unlock();
        }

    }

    public void unlock(){
        lock.unlock();
    }
    /**
     * Unlike addDeviceItem, this overwrites any item stored under the same uuid. It only accepts
     * items whose pending-slave text contains "master", so a value such as "slave" returns without
     * any change.
     */
    public void updateDeivceItem(DeviceItem devItem){
        if(devItem == null)return;
        if(!devItem.getPendSlave().contains("master"))return;
        lock.lock();

        try{
            upnpDevices.put(devItem.getUpnp_uuid(), devItem);
        }finally {
            lock.unlock();
        }



    }
}
