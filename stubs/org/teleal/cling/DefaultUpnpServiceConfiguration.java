// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.teleal.cling.binding.xml.DeviceDescriptorBinder;
import org.teleal.cling.binding.xml.ServiceDescriptorBinder;
import org.teleal.cling.binding.xml.UDA10DeviceDescriptorBinderImpl;
import org.teleal.cling.binding.xml.UDA10ServiceDescriptorBinderImpl;
import org.teleal.cling.model.types.ServiceType;

public class DefaultUpnpServiceConfiguration implements UpnpServiceConfiguration {
    private final DeviceDescriptorBinder deviceDescriptorBinder = new UDA10DeviceDescriptorBinderImpl();
    private final ServiceDescriptorBinder serviceDescriptorBinder = new UDA10ServiceDescriptorBinderImpl();
    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("cling-protocol"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("cling-timer"));
    private final int defaultMaxAgeSeconds;

    public DefaultUpnpServiceConfiguration(int defaultMaxAgeSeconds) {
        this.defaultMaxAgeSeconds = defaultMaxAgeSeconds;
    }

    /** Daemon threads named prefix-N. */
    public static ThreadFactory daemon(final String prefix) {
        final AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    @Override
    public DeviceDescriptorBinder getDeviceDescriptorBinderUDA10() {
        return deviceDescriptorBinder;
    }

    @Override
    public ServiceDescriptorBinder getServiceDescriptorBinderUDA10() {
        return serviceDescriptorBinder;
    }

    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        return new ServiceType[0];
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public ScheduledExecutorService getTimer() {
        return timer;
    }

    @Override
    public int getDefaultMaxAgeSeconds() {
        return defaultMaxAgeSeconds;
    }

    @Override
    public int getRegistryMaintenanceIntervalMillis() {
        return 1000;
    }

    @Override
    public void shutdown() {
        timer.shutdownNow();
        executor.shutdownNow();
    }
}
