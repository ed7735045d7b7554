package com.android.wiimu.upnp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Process-wide pool of the DlnaServiceProvider of each device, keyed by upnp uuid. A provider dropped from the pool
 * is stopped, so it no longer polls its device.
 */
public class DlnaServiceProviderPool {

    private static final DlnaServiceProviderPool instance = new DlnaServiceProviderPool();

    /**
     * Guarded by the pool's own monitor. Insertion order means clearPool stops providers in the
     * order they were added.
     */
    private final LinkedHashMap<String, DlnaServiceProvider> servicePool = new LinkedHashMap<String, DlnaServiceProvider>();

    private DlnaServiceProviderPool() {
    }

    public static DlnaServiceProviderPool me() {
        return instance;
    }

    /**
     * Keeps the first provider for a uuid; remove it first to replace it.
     */
    public synchronized void addDlnaHelper(String uuid, DlnaServiceProvider provider) {
        // A provider passed for a uuid that is already pooled is neither pooled nor stopped here.
        if (!servicePool.containsKey(uuid)) {
            servicePool.put(uuid, provider);
        }
    }

    public synchronized DlnaServiceProvider getDlanHelper(String uuid) {
        return servicePool.get(uuid);
    }

    public void removeDlnaHelper(String uuid) {
        DlnaServiceProvider provider;
        synchronized (this) {
            // An unknown uuid gives null, and nothing is stopped.
            provider = servicePool.remove(uuid);
        }
        // stop() runs after the lock is released, so a slow stop does not hold up other threads'
        // pool calls.
        if (provider != null) {
            provider.stop();
        }
    }

    public void clearPool() {
        List<DlnaServiceProvider> providers;
        synchronized (this) {
            // Copied and cleared under the lock, then stopped outside it, as in removeDlnaHelper.
            providers = new ArrayList<DlnaServiceProvider>(servicePool.values());
            servicePool.clear();
        }
        for (DlnaServiceProvider provider : providers) {
            provider.stop();
        }
    }
}
