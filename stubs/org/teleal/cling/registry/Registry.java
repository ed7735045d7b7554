// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.DefaultUpnpServiceConfiguration;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.protocol.UpnpUDNManager;
import org.teleal.cling.transport.LocalDeviceServer;

/**
 * The known devices. A remote device stays until its max-age passes without a renewal (update), a byebye,
 * or a removal. Listeners are called in order on the registry's own thread.
 */
public class Registry {
    private static final Logger log = Logger.getLogger(Registry.class.getName());

    private final UpnpService upnpService;
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<>();
    private final Map<UDN, Long> expiryMillis = new HashMap<>();
    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService listenerThread =
            Executors.newSingleThreadExecutor(DefaultUpnpServiceConfiguration.daemon("cling-registry"));
    private final ScheduledFuture<?> maintenance;
    private LocalDeviceServer localServer; // serves local devices; started with the first one

    public Registry(UpnpService upnpService) {
        this.upnpService = upnpService;
        int period = upnpService.getConfiguration().getRegistryMaintenanceIntervalMillis();
        maintenance = upnpService.getConfiguration().getTimer()
                .scheduleWithFixedDelay(this::removeExpired, period, period, TimeUnit.MILLISECONDS);
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public void addListener(RegistryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /** A copy: local devices, then remote root devices. */
    public synchronized Collection<Device> getDevices() {
        List<Device> all = new ArrayList<>(localDevices.values());
        all.addAll(remoteDevices.values());
        return all;
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(remoteDevices.values());
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<>(localDevices.values());
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn) {
        return remoteDevices.get(udn);
    }

    /** Tells listeners a device is being described; false (and no event) when it is registered already. */
    public boolean notifyDiscoveryStart(final RemoteDevice device) {
        if (getRemoteDevice(device.getIdentity().getUdn()) != null) {
            return false;
        }
        fire(l -> l.remoteDeviceDiscoveryStarted(this, device));
        return true;
    }

    public void notifyDiscoveryFailure(final RemoteDevice device, final Exception ex) {
        fire(l -> l.remoteDeviceDiscoveryFailed(this, device, ex));
    }

    /** (Vendor) registers a described device, or replaces the one with its UDN; either way its expiry restarts. */
    public void updateDevice(final RemoteDevice device) {
        UDN udn = device.getIdentity().getUdn();
        RemoteDevice old;
        synchronized (this) {
            old = remoteDevices.put(udn, device);
            expiryMillis.put(udn, expiry(device.getIdentity()));
        }
        if (old == null) {
            log.fine("Remote device added: " + device);
            fire(l -> l.remoteDeviceAdded(this, device));
        }
    }

    /** Renews the expiry of the registered device with this identity's UDN; false when there is none. */
    public synchronized boolean update(RemoteDeviceIdentity identity) {
        if (!remoteDevices.containsKey(identity.getUdn())) {
            return false;
        }
        expiryMillis.put(identity.getUdn(), expiry(identity));
        return true;
    }

    public boolean removeDevice(final RemoteDevice device) {
        UDN udn = device.getIdentity().getUdn();
        final RemoteDevice removed;
        synchronized (this) {
            removed = remoteDevices.remove(udn);
            expiryMillis.remove(udn);
        }
        if (removed == null) {
            return false;
        }
        log.fine("Remote device removed: " + removed);
        UpnpUDNManager.getIntance().removeUDN(udn.toString());
        upnpService.getRouter().deviceRemoved(removed);
        fire(l -> l.remoteDeviceRemoved(this, removed));
        return true;
    }

    public void removeAllRemoteDevices() {
        for (RemoteDevice d : getRemoteDevices()) {
            removeDevice(d);
        }
        UpnpUDNManager.getIntance().clearAll();
    }

    public void addDevice(final LocalDevice device) {
        synchronized (this) {
            if (localDevices.put(device.getIdentity().getUdn(), device) != null) {
                return;
            }
            if (localServer == null) {
                localServer = new LocalDeviceServer(this);
            }
        }
        fire(l -> l.localDeviceAdded(this, device));
    }

    public boolean removeDevice(final LocalDevice device) {
        final LocalDevice removed;
        synchronized (this) {
            removed = localDevices.remove(device.getIdentity().getUdn());
        }
        if (removed == null) {
            return false;
        }
        fire(l -> l.localDeviceRemoved(this, removed));
        return true;
    }

    public void removeAllLocalDevices() {
        for (LocalDevice d : getLocalDevices()) {
            removeDevice(d);
        }
    }

    public void shutdown() {
        // Unlike Cling's shutdown, devices stay registered here and no listener is told.
        maintenance.cancel(false);
        if (localServer != null) {
            localServer.shutdown();
        }
        listenerThread.shutdownNow();
    }

    private long expiry(RemoteDeviceIdentity identity) {
        // Unlike Cling, where a max age of 0 means the device never expires, 0 here expires it at
        // the next maintenance run.
        return System.currentTimeMillis() + identity.getMaxAgeSeconds() * 1000L;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        List<RemoteDevice> expired = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<UDN, Long> e : expiryMillis.entrySet()) {
                if (e.getValue() < now) {
                    expired.add(remoteDevices.get(e.getKey()));
                }
            }
        }
        for (RemoteDevice d : expired) {
            log.fine("Remote device expired: " + d);
            removeDevice(d);
        }
    }

    private interface Event {
        void send(RegistryListener listener);
    }

    private void fire(final Event event) {
        for (final RegistryListener l : listeners) {
            try {
                listenerThread.execute(() -> {
                    try {
                        event.send(l);
                    } catch (RuntimeException e) {
                        log.log(Level.WARNING, "Registry listener failed: " + l, e);
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // shut down
            }
        }
    }
}
