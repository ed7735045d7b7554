/*
 * Process-wide, eagerly created registry that maps a uuid to a ClientDlnaServiceProvider in
 * insertion order. Every method is synchronized on the single instance. addDlnaHelper keeps the
 * first provider stored for a uuid and ignores later ones, so replacing a provider takes a
 * removeDlnaHelper call first. getDlanHelper returns null for an unknown uuid.
 */
package com.android.wiimu.service;

import java.util.LinkedHashMap;

public class ClientDlnaServiceProviderPool {//扩展设备池

    private static ClientDlnaServiceProviderPool instance = new ClientDlnaServiceProviderPool();

    private ClientDlnaServiceProviderPool() {}

    public static ClientDlnaServiceProviderPool me(){
        return instance;
    }

    LinkedHashMap<String, ClientDlnaServiceProvider> servicePool = new LinkedHashMap<String, ClientDlnaServiceProvider>();

    /**
     * 加入一个服务
     */
    public synchronized void addDlnaHelper(String uuid, ClientDlnaServiceProvider lpService){
        if(servicePool == null) {
            servicePool = new LinkedHashMap<>();
        } if(!servicePool.containsKey(uuid)){
            servicePool.put(uuid, lpService);
        }
    }


    /**
     * 清理服务列表
     */
    public synchronized void clearPool(){
        if(servicePool != null){
            servicePool.clear();
        }
    }

    /**
     * 获取一个服务
     */
    public synchronized ClientDlnaServiceProvider getDlanHelper(String uuid){
        return  servicePool.get(uuid);
    }

    /**
     * 去除一个服务
     */
    public synchronized void removeDlnaHelper(String uuid){
        if(servicePool == null){
            return ;
        } if(servicePool.containsKey(uuid)) {
            servicePool.remove(uuid);
        }
    }
}
