// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.URL;

public class DeviceDetails {
    private final URL baseURL;
    private final String friendlyName;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;

    /** As a description binds it: URLBase (may be null), friendly name, manufacturer and model. */
    public DeviceDetails(URL baseURL, String friendlyName, ManufacturerDetails manufacturerDetails,
                         ModelDetails modelDetails) {
        this.baseURL = baseURL;
        this.friendlyName = friendlyName;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
    }

    /** (Vendor) a local device's details; its SSID name and uuid texts are read by no one here. */
    public DeviceDetails(String friendlyName, String ssidName, String uuid, ManufacturerDetails manufacturerDetails,
                         ModelDetails modelDetails) {
        this(null, friendlyName, manufacturerDetails, modelDetails);
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }
}
