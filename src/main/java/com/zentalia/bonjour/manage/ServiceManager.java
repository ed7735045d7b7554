package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide map from serviceName to service; every access holds the class lock so callers on different
 * threads see one consistent map.
 */
public class ServiceManager {

    private static Map<String, ZentaLiaService> serviceMap = new HashMap<>();

    /**
     * A second add with the same serviceName replaces the earlier service.
     */
    public static void add(String serviceName, ZentaLiaService service) {
        synchronized (ServiceManager.class) {
            serviceMap.put(serviceName, service);
        }
    }

    public static ZentaLiaService get(String serviceName) {
        synchronized (ServiceManager.class) {
            return serviceMap.get(serviceName);
        }
    }

    public static void remove(String serviceName) {
        synchronized (ServiceManager.class) {
            serviceMap.remove(serviceName);
        }
    }

    /**
     * Returns a new list as a snapshot, so callers can iterate it without the lock while others
     * change the map; order follows HashMap and is not fixed.
     */
    public static List<ZentaLiaService> getAll() {
        synchronized (ServiceManager.class) {
            Set<Map.Entry<String, ZentaLiaService>> entrySet = serviceMap.entrySet();
            List<ZentaLiaService> list = new ArrayList<>();
            for (Map.Entry<String, ZentaLiaService> entry : entrySet) {
                ZentaLiaService service = entry.getValue();
                list.add(service);
            }
            return list;
        }
    }

    public static void clear() {
        synchronized (ServiceManager.class) {
            serviceMap.clear();
        }
    }

}
