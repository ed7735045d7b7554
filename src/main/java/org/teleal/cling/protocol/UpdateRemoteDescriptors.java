/*
 * Runs as a task that turns a discovered remote device into a fully described one and registers
 * it. run claims the device's descriptor URL in a static set. It then either fetches the root
 * descriptor over the network through describe() or binds bundled XML for the device's UDN through
 * describe_local_xml, and both end in describe(String). That method binds the device XML, starts
 * discovery in the registry, hydrates services and embedded devices through describeServices, and
 * updates the registry. Once discovery has started, any error is reported as a discovery failure.
 * Service XML is fetched over the network for devices whose type names a media server and is taken
 * from bundled strings otherwise.
 */
package org.teleal.cling.protocol;

import com.zentalia.log.ZentaliaLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import org.mivetra.LogHelper;
import org.teleal.cling.UpnpService;
import org.teleal.cling.binding.xml.DescriptorBindingException;
import org.teleal.cling.binding.xml.DeviceDescriptorBinder;
import org.teleal.cling.binding.xml.ServiceDescriptorBinder;
import org.teleal.cling.model.ValidationError;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.NotificationSubtype;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.RegistrationException;
import org.teleal.common.util.Exceptions;

public class UpdateRemoteDescriptors implements Runnable {
    /**
     * Holds the descriptor URLs being retrieved right now and is shared by every instance. run
     * adds a URL before working and removes it on both exit paths, and the copy-on-write set lets
     * concurrent runs change it.
     */
    private static final Set<URL> activeRetrievals = new CopyOnWriteArraySet();
    private static final Logger log = Logger.getLogger(UpdateRemoteDescriptors.class.getName());
    private RemoteDevice rd;
    /**
     * Holds the headers of the message that led to this retrieval and may be null. run reads only
     * its St entry to choose between the network path and the bundled path.
     */
    private UpnpHeaders upnpHeaders;
    private final UpnpService upnpService;

    public UpdateRemoteDescriptors(UpnpService upnpService, RemoteDevice rd, UpnpHeaders upnpHeaders) {
        this.upnpService = upnpService;
        this.rd = rd;
        this.upnpHeaders = upnpHeaders;
    }

    /**
     * Fetches the service descriptor from the URL the service declares, resolved through its
     * device, and binds it onto the service. A null result means no response, a failed operation,
     * or a null or empty body. A missing or wrong Content-Type only logs a warning.
     */
    private RemoteService describeMediaServerService(RemoteDevice remoteDevice, RemoteService service) {
        URL descriptorURL = service.getDevice().normalizeURI(service.getDescriptorURI());
        StreamRequestMessage streamRequestMessage = new StreamRequestMessage(UpnpRequest.Method.GET, descriptorURL);
        log.fine("Sending service descriptor retrieval message: " + streamRequestMessage);
        StreamResponseMessage streamResponse = getUpnpService().getRouter().send(streamRequestMessage);
        if (streamResponse == null) {
            log.warning("Could not retrieve service descriptor: " + service);
            return null;
        } else if (streamResponse.getOperation().isFailed()) {
            log.warning("Service descriptor retrieval failed: " + descriptorURL + ", " + streamResponse.getOperation().getResponseDetails());
            return null;
        } else {
            if (!streamResponse.isContentTypeTextUDA()) {
                log.warning("Received service descriptor without or with invalid Content-Type: " + descriptorURL);
            }
            String descriptorXml = streamResponse.getBodyString();
            if (descriptorXml != null && descriptorXml.length() != 0) {
                log.fine("Received service descriptor, hydrating service model: " + streamResponse);
                return getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10().describe(service, descriptorXml);
            }
            log.warning("Received empty descriptor:" + descriptorURL);
            return null;
        }
    }

    /**
     * Decides media-server status by lowercasing the device type's text and searching it for
     * mediaserver, so urn:schemas-upnp-org:device:MediaServer:1 counts. A null device is not one.
     */
    private boolean isRemoteMediaServer(RemoteDevice rd) {
        boolean isMediaServer = false;
        if (rd == null) {
            return false;
        }
        if (rd.getType().toString().toLowerCase().indexOf("mediaserver") > 0) {
            isMediaServer = true;
        }
        return isMediaServer;
    }

    /**
     * Fetches the root device descriptor from the URL in rd's identity. An exception from the
     * router is printed and leaves the response null, so it ends in the same no-response warning.
     * On these failures nothing is registered and no listener is told. A missing or wrong
     * Content-Type still goes on to binding.
     */
    protected void describe() {
        URL deviceURL = this.rd.getIdentity().getDescriptorURL();
        StreamRequestMessage streamRequestMessage = new StreamRequestMessage(UpnpRequest.Method.GET, deviceURL);
        log.fine("Sending device descriptor retrieval message: " + streamRequestMessage);
        StreamResponseMessage streamResponse = null;
        try {
            streamResponse = getUpnpService().getRouter().send(streamRequestMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (streamResponse == null) {
            log.warning("Device descriptor retrieval failed, no response: " + this.rd.getIdentity().getDescriptorURL());
        } else if (streamResponse.getOperation().isFailed()) {
            log.warning("Device descriptor retrieval failed: " + this.rd.getIdentity().getDescriptorURL() + ", " + streamResponse.getOperation().getResponseDetails());
        } else {
            if (!streamResponse.isContentTypeTextUDA()) {
                log.warning("Received device descriptor without or with invalid Content-Type: " + this.rd.getIdentity().getDescriptorURL());
            }
            log.fine("Received root device descriptor: " + streamResponse);
            describe(streamResponse.getBodyString());
        }
    }

    /**
     * Order matters here: discovery is announced only after the device XML binds.
     * notifyDiscoveryFailure is sent only if that start returned true, so listeners never get a
     * failure for a device they were not told about.
     */
    protected void describe(String descriptorXml) {
        boolean discoveryStarted = false;
        RemoteDevice describedDevice = null;
        try {
            DeviceDescriptorBinder deviceDescriptorBinderUDA10 = getUpnpService().getConfiguration().getDeviceDescriptorBinderUDA10();
            UDN remoteUDN = this.rd.getIdentity().getUdn();
            // The UDN read from rd before binding is written back onto the bound device, so the
            // registered device carries the UDN it was discovered with, whatever the bound copy
            // held.
            describedDevice = deviceDescriptorBinderUDA10.describe(this.rd, descriptorXml);
            describedDevice.getIdentity().SetUdn(remoteUDN);
            log.fine("Remote device described (without services) notifying listeners: " + describedDevice);
            discoveryStarted = getUpnpService().getRegistry().notifyDiscoveryStart(describedDevice);
            log.fine("Hydrating described device's services: " + describedDevice);
            RemoteDevice hydratedDevice = describeServices(describedDevice);
            // A null tree from describeServices means the device is not added. If discovery
            // started, listeners get a DescriptorBindingException.
            if (hydratedDevice == null) {
                log.warning("Device service description failed: " + this.rd);
                if (discoveryStarted) {
                    getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, new DescriptorBindingException("Device service description failed: " + this.rd));
                }
                return;
            }
            log.fine("Adding fully hydrated remote device to registry: " + hydratedDevice);
            getUpnpService().getRegistry().updateDevice(hydratedDevice);
        } catch (ValidationException ex) {
            log.warning("Could not validate device model: " + this.rd);
            for (ValidationError err : ex.getErrors()) {
                log.warning(err.toString());
            }
            // describedDevice stays null when binding itself threw, and then no failure is
            // reported because discovery was never started.
            if (describedDevice != null && discoveryStarted) {
                getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, ex);
            }
        } catch (DescriptorBindingException ex) {
            log.warning("Could not hydrate device or its services from descriptor: " + this.rd);
            log.warning("Cause was: " + Exceptions.unwrap(ex));
            if (describedDevice != null && discoveryStarted) {
                getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, ex);
            }
        } catch (RegistrationException ex) {
            log.warning("Adding hydrated device to registry failed: " + this.rd);
            log.warning("Cause was: " + ex);
            if (describedDevice != null && discoveryStarted) {
                getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, ex);
            }
        }
    }

    /**
     * Performs the same network fetch and bind as describeMediaServerService. Null and empty
     * bodies both end at the empty-descriptor warning and return null.
     */
    protected RemoteService describeService(RemoteService service) {
        URL descriptorURL = service.getDevice().normalizeURI(service.getDescriptorURI());
        StreamRequestMessage streamRequestMessage = new StreamRequestMessage(UpnpRequest.Method.GET, descriptorURL);
        log.fine("Sending service descriptor retrieval message: " + streamRequestMessage);
        StreamResponseMessage streamResponse = getUpnpService().getRouter().send(streamRequestMessage);
        if (streamResponse == null) {
            log.warning("Could not retrieve service descriptor: " + service);
            return null;
        } else if (streamResponse.getOperation().isFailed()) {
            log.warning("Service descriptor retrieval failed: " + descriptorURL + ", " + streamResponse.getOperation().getResponseDetails());
            return null;
        } else {
            if (!streamResponse.isContentTypeTextUDA()) {
                log.warning("Received service descriptor without or with invalid Content-Type: " + descriptorURL);
            }
            String descriptorXml = streamResponse.getBodyString();
            if (descriptorXml != null) {
                if (descriptorXml.length() != 0) {
                    log.fine("Received service descriptor, hydrating service model: " + streamResponse);
                    ServiceDescriptorBinder serviceDescriptorBinder = getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10();
                    RemoteService remoteService = null;
                    if (descriptorXml != null) {
                        remoteService = serviceDescriptorBinder.describe(service, descriptorXml);
                    }
                    return remoteService;
                }
            }
            log.warning("Received empty descriptor:" + descriptorURL);
            return null;
        }
    }

    /**
     * Describes a service from bundled XML chosen by its service id, with no network request. An
     * id outside the five listed gives an empty string, which still reaches the binder because
     * only a null skips it.
     */
    protected RemoteService describeService_loc_xml(RemoteService service) {
        String localXml;
        if (service.getServiceId().getId().equals("AVTransport")) {
            localXml = DeviceServiceXml.getAVTransportXML();
        } else if (service.getServiceId().getId().equals("ConnectionManager")) {
            localXml = DeviceServiceXml.getConnectionManagerXML();
        } else if (service.getServiceId().getId().equals("RenderingControl")) {
            localXml = DeviceServiceXml.getRenderingControlXML();
        } else if (service.getServiceId().getId().equals("PlayQueue")) {
            localXml = DeviceServiceXml.getPlayQueueXML();
        } else if (service.getServiceId().getId().equals("QPlay")) {
            localXml = DeviceServiceXml.getQPlayXML();
        } else {
            localXml = "";
        }
        ServiceDescriptorBinder serviceDescriptorBinder = getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10();
        RemoteService remoteService = null;
        if (localXml != null) {
            remoteService = serviceDescriptorBinder.describe(service, localXml);
        }
        return remoteService;
    }

    /**
     * Builds a new device from the described services and the recursively described embedded
     * devices. A service whose description returns null is left out and the rest are kept, while a
     * null from any embedded device makes the whole result null. Null entries in the embedded list
     * are skipped.
     */
    protected RemoteDevice describeServices(RemoteDevice currentDevice) throws ValidationException {
        RemoteService remoteService;
        List<RemoteService> describedServices = new ArrayList();
        if (currentDevice.hasServices()) {
            for (RemoteService discoveredService : filterExclusiveServices(currentDevice.getServices())) {
                if (isRemoteMediaServer(currentDevice)) {
                    remoteService = describeMediaServerService(currentDevice, discoveredService);
                } else {
                    remoteService = describeService_loc_xml(discoveredService);
                }
                if (remoteService != null) {
                    describedServices.add(remoteService);
                }
            }
        }
        List<RemoteDevice> describedEmbeddedDevices = new ArrayList();
        RemoteDevice hydratedEmbeddedDevice;
        if (currentDevice.hasEmbeddedDevices()) {
            for (RemoteDevice discoveredEmbeddedDevice : currentDevice.getEmbeddedDevices()) {
                if (discoveredEmbeddedDevice != null) {
                    hydratedEmbeddedDevice = describeServices(discoveredEmbeddedDevice);
                    if (hydratedEmbeddedDevice == null) {
                        return null;
                    }
                    describedEmbeddedDevices.add(hydratedEmbeddedDevice);
                }
            }
        }
        // Each icon goes through deepCopy into a fresh array of the same length, which is empty
        // when the device has no icons.
        Icon[] describedIcons = new Icon[currentDevice.getIcons().length];
        for (int i = 0; i < currentDevice.getIcons().length; i++) {
            describedIcons[i] = currentDevice.getIcons()[i].deepCopy();
        }
        // The new instance keeps the UDN, version, type and details of currentDevice but carries
        // only the described services and embedded devices.
        return currentDevice.newInstance(currentDevice.getIdentity().getUdn(), currentDevice.getVersion(), currentDevice.getType(), currentDevice.getDetails(), describedIcons, currentDevice.toServiceArray(describedServices), describedEmbeddedDevices);
    }

    /**
     * Binds bundled device XML built from rd's UDN string instead of fetching it, then follows the
     * same describe(String) path.
     */
    protected void describe_local_xml() {
        describe(DeviceDescriptionXml.getDescriptionXML(this.rd.getIdentity().getUdn().toString()));
    }

    /**
     * With no exclusive types configured, every service passes as a fixed-size list view over the
     * array. Otherwise each service is checked against each type and added once per match, so a
     * service implementing two listed types appears twice, and a service matching none is dropped.
     * The exclude log names the type, not the service.
     */
    protected List<RemoteService> filterExclusiveServices(RemoteService[] services) {
        ServiceType[] exclusiveServiceTypes = getUpnpService().getConfiguration().getExclusiveServiceTypes();
        if (exclusiveServiceTypes == null || exclusiveServiceTypes.length == 0) {
            return Arrays.asList(services);
        }
        List<RemoteService> exclusiveServices = new ArrayList();
        for (RemoteService discoveredService : services) {
            for (ServiceType exclusiveServiceType : exclusiveServiceTypes) {
                if (discoveredService.getServiceType().implementsVersion(exclusiveServiceType)) {
                    log.fine("Including exlusive service: " + discoveredService);
                    exclusiveServices.add(discoveredService);
                } else {
                    log.fine("Excluding unwanted service: " + exclusiveServiceType);
                }
            }
        }
        return exclusiveServices;
    }

    public UpnpService getUpnpService() {
        return this.upnpService;
    }

    @Override
    public void run() {
        // The descriptor URL identifies the retrieval, so a second run for any device with the
        // same URL returns at once.
        URL deviceURL = this.rd.getIdentity().getDescriptorURL();
        // Adding the URL claims it in one step; when it is already there another run owns it, and
        // returning here keeps the same device from being fetched and registered twice at once.
        if (!activeRetrievals.add(deviceURL)) {
            log.finer("Exiting early, active retrieval for URL already in progress: " + deviceURL);
            return;
        }
        try {
            ZentaliaLog.i(LogHelper.tag, "remoteDevice Update RemoteDescriptors.");
            // Only the first St header value is compared; without headers or an St header the
            // bundled XML path runs.
            // Only a media-server search fetches the descriptor over the network; otherwise the bundled XML is used
            boolean isMediaServerSearch = this.upnpHeaders != null && this.upnpHeaders.containsKey("St") && this.upnpHeaders.get("St").get(0).equals(NotificationSubtype.DMSALL.getHeaderString());
            if (isMediaServerSearch) {
                describe();
            } else {
                describe_local_xml();
            }
            // The claim is released here on the normal path, and below before any Throwable is
            // rethrown, so a failed retrieval does not block later ones for the same URL.
            activeRetrievals.remove(deviceURL);
        } catch (Throwable ex) {
            activeRetrievals.remove(deviceURL);
            throw ex;
        }
    }
}
