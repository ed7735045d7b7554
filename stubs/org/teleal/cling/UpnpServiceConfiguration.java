// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.teleal.cling.binding.xml.DeviceDescriptorBinder;
import org.teleal.cling.binding.xml.ServiceDescriptorBinder;
import org.teleal.cling.model.types.ServiceType;

public interface UpnpServiceConfiguration {
    DeviceDescriptorBinder getDeviceDescriptorBinderUDA10();

    ServiceDescriptorBinder getServiceDescriptorBinderUDA10();

    /** Only services of these types are described; null or empty: all. */
    ServiceType[] getExclusiveServiceTypes();

    /** Runs protocol work: descriptions, actions, subscriptions. */
    ExecutorService getExecutor();

    /** Runs short timed tasks (registry maintenance, subscription renewal hand-off). */
    ScheduledExecutorService getTimer();

    /** The max-age of a remote device whose announcement carries none. */
    int getDefaultMaxAgeSeconds();

    /** How often the registry looks for expired devices. */
    int getRegistryMaintenanceIntervalMillis();

    void shutdown();
}
