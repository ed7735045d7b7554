/*
 * Keeps reachable UPnP devices registered. Starting at once and then every five seconds while the
 * app is in the foreground, doPing takes each remote device in the cling registry that has a UDN.
 * For each one it queues a PingThread for the host of the device's descriptor URL on a pool of ten
 * threads. A device that answers within three seconds has its identity passed to registry.update;
 * an unreachable device is left alone.
 */
package com.android.wiimu.onlineprotect;

import com.android.wiimu.app.ZentaliaManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

public class UpdateDeviceThread extends Thread {
    private Timer pingTimer;
    private ExecutorService executorService = Executors.newFixedThreadPool(10);

    public UpdateDeviceThread() {
    }

    private void doPing() {
        if (ZentaliaManager.getInstance().getWiimuUpnpTemplate() == null) {
            return;
        }
        Collection<RemoteDevice> remoteDevices = ZentaliaManager.getInstance().getWiimuUpnpTemplate().getUpnpService().getRegistry().getRemoteDevices();
        for (RemoteDevice device : remoteDevices) {
            try {
                // A failure for one device, such as a missing descriptor URL, is swallowed so that
                // the remaining devices are still pinged.
                if (device.getIdentity().getUdn() != null) {
                    String deviceIP = device.getIdentity().getDescriptorURL().getHost();
                    executorService.execute(new PingThread(deviceIP, device.getIdentity()));
                }
            } catch (Exception er) {
            }
        }
    }

    private void startPingTimer() {
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ZentaliaManager.getInstance().isAppOnForeground()) {
                    try {
                        doPing();
                    } catch (Exception e) {
                    }
                }
            }
        }, 0, 5 * 1000);
    }

    @Override
    public void run() {
        startPingTimer();
    }

    /**
     * A null pingTimer makes a repeated call do nothing. The pool is shut down for good and is not
     * rebuilt.
     */
    public void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            executorService.shutdownNow();
            pingTimer = null;
        }
    }

    private class PingThread extends Thread {
        private String ip;
        private RemoteDeviceIdentity identity;

        public PingThread(String ip, RemoteDeviceIdentity identity) {
            this.ip = ip;
            this.identity = identity;
        }

        private boolean ping(String ipAddress) {
            try {
                // Returns false when no reply arrives within 3000 ms. An unknown host throws an
                // IOException subclass, which also yields false.
                return InetAddress.getByName(ipAddress).isReachable(3000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        public void run() {
            try {
                if (ping(ip)) {
                    ZentaliaManager.getInstance().getWiimuUpnpTemplate().getUpnpService().getRegistry().update(identity);
                }
            } catch (Exception e) {

            }
        }
    }
}
