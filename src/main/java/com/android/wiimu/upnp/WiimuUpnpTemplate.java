/*
 * Binds the app context to AndroidUpnpServiceImpl and keeps the AndroidUpnpService it delivers,
 * which exists only from onServiceConnected until disconnection or stopUpnpSearch. Until then,
 * searches do nothing and getControlPoint and getRegistryListener return null. The registry
 * listener is attached when the service connects and detached when it goes away, so it must be set
 * before the connection completes.
 */
package com.android.wiimu.upnp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.log.WiimuLogger;
import com.zentalia.log.ZentaliaLog;

import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class WiimuUpnpTemplate {
    static final String UpnpLog =  "UpnpLog";
    private RegistryListener registryListener;
    /**
     * Null before connection and after stop; every use below checks it.
     */
    private AndroidUpnpService upnpService;
    public WiimuUpnpTemplate( Application application) {

    }
    public WiimuUpnpTemplate(Application application,RegistryListener registryListener) {
        this.registryListener = registryListener;
    }
    /**
     * 发送UpnpServer搜索广播..
     */
    public void executeUpnpSearch(){
        if(upnpService != null){
            upnpService.getControlPoint().search();
        }
    }

    /**
     * Like executeUpnpSearch, skipped silently before the service connects; the uuid list is
     * passed through as given.
     */
    public void executeUpnpSearchX(List<String> uuidlist){
        if(upnpService != null){
            upnpService.getControlPoint().searchX(uuidlist);
        }
    }
    /**
     * 获取ControlPoint对象..
     * @return
     */
    public ControlPoint getControlPoint(){
        return upnpService != null? upnpService.getControlPoint():null;
    }
    /**
     * 获取注册管理者对象..
     * @return
     */
    public Registry getRegistryListener(){
        // Returns the live service's Registry or null; removeDeviceByRegister in
        // InnerWiimuUpnpBrowseListener treats null as nothing to remove.
        return upnpService != null? upnpService.getRegistry():null;
    }
    /**
     * 获取Upnp服务端对象..
     * @return
     */
    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }
    /**
     *  开启服务连接
     * @return
     */
    public synchronized boolean initUpnpSearch(){
        // The max age from ZentaliaManager is set statically on AndroidUpnpServiceImpl before each
        // bind request.
        AndroidUpnpServiceImpl.setMaxAgeSecons(ZentaliaManager.getInstance().getRegisterItemMaintainMaxAgeSeconds());
        // Returns whether binding was requested; the service itself arrives later in
        // onServiceConnected. A requested binding counts as bound, so stopUpnpSearch undoes it
        // even before it connects.
        serviceIsBinded = ZentaliaManager.getInstance().getContext().bindService(new Intent(ZentaliaManager.getInstance().getContext(),
                AndroidUpnpServiceImpl.class),serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceIsBinded;
    }
    /**
     * 停止服务连接
     */
    public synchronized void stopUpnpSearch(){
        // Skipped if no binding was requested.
        if (serviceIsBinded == true && serviceConnection!= null){
            ZentaliaManager.getInstance().getContext().unbindService(serviceConnection);
            // Unbinding delivers no onServiceDisconnected, so its clean-up runs here: the listener
            // leaves the registry and the unbound service is dropped.
            serviceConnection.onServiceDisconnected(null);
        }
        ZentaliaLog.d("UPNP-SEARCH","停止发送UpnpSearch搜索请求.");
    }
    /**
     * Guards unbindService in stopUpnpSearch so a binding is undone at most once until the next
     * init.
     */
    private boolean serviceIsBinded = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The registry is reachable only through the live service, so the listener can be
            // detached only while upnpService is still set.
            if (upnpService != null && registryListener!=null) {
                upnpService.getRegistry().removeListener(registryListener);
            }
            upnpService = null;
            serviceIsBinded = false;
            ZentaliaLog.d("UPNP-SEARCH","initUpnpSearch On Service Disconnected UPNPSearch服务断开连接了...");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceIsBinded = true;
            ZentaliaLog.d("UPNP-SEARCH","initUpnpSearch On Service Creating  UPNPSearch服务连接成功 ...");
            //获取远端服务对象..保存在本地变量中..
             if (service instanceof AndroidUpnpService) {
                upnpService = (AndroidUpnpService) service;
                // Also published on ZentaliaManager for code that reads the service from there.
                ZentaliaManager.getInstance().upnpservice = upnpService;

                 upnpService.getRegistry().addListener(registryListener);
                WiimuLogger.logD(UpnpLog,"<<Service Creating  Ssuccess...");
            }
        }


    };
    /**
     * Takes effect at the next onServiceConnected. A listener set while connected is not added,
     * and a disconnect removes whichever listener the field holds at that moment.
     */
    public void setRegistryListener(RegistryListener registryListener) {
        this.registryListener = registryListener;
    }
}
