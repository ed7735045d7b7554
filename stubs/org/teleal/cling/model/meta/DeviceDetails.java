// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.URL;

public class DeviceDetails {
    private final URL baseURL;
    private final String friendlyName;
    private final String ssidName;
    private final String uuid;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;
    private final String serialNumber;

    /** As a description binds it: URLBase (may be null), friendly name, manufacturer, model, serial number. */
    public DeviceDetails(URL baseURL, String friendlyName, ManufacturerDetails manufacturerDetails,
                         ModelDetails modelDetails, String serialNumber) {
        this.baseURL = baseURL;
        this.friendlyName = friendlyName;
        this.ssidName = null;
        this.uuid = null;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
        this.serialNumber = serialNumber;
    }

    /** (Vendor) friendly name, SSID name and uuid texts, manufacturer and model of a local device. */
    public DeviceDetails(String friendlyName, String ssidName, String uuid, ManufacturerDetails manufacturerDetails,
                         ModelDetails modelDetails) {
        this.baseURL = null;
        this.friendlyName = friendlyName;
        this.ssidName = ssidName;
        this.uuid = uuid;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
        this.serialNumber = null;
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getUuid() {
        return uuid;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
