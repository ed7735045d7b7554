// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.xml;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.teleal.cling.model.ValidationError;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.meta.UDAVersion;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDN;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Binds a UDA 1.0 device description (root/device with iconList, serviceList, deviceList). */
public class UDA10DeviceDescriptorBinderImpl implements DeviceDescriptorBinder {

    @Override
    public RemoteDevice describe(RemoteDevice undescribedDevice, String descriptorXml)
            throws DescriptorBindingException, ValidationException {
        if (descriptorXml == null || descriptorXml.trim().isEmpty()) {
            throw new DescriptorBindingException("Empty device descriptor");
        }
        Document doc;
        try {
            doc = XmlUtil.parse(descriptorXml);
        } catch (Exception e) {
            throw new DescriptorBindingException("Could not parse device descriptor: " + e, e);
        }
        Element root = doc.getDocumentElement();
        if (!"root".equals(XmlUtil.name(root))) {
            throw new DescriptorBindingException("Root element name is not <root>: " + XmlUtil.name(root));
        }
        Element device = XmlUtil.child(root, "device");
        if (device == null) {
            throw new DescriptorBindingException("No <device> element in <root>");
        }
        UDAVersion version = new UDAVersion();
        Element spec = XmlUtil.child(root, "specVersion");
        if (spec != null) {
            try {
                version = new UDAVersion(Integer.parseInt(XmlUtil.text(spec, "major")),
                        Integer.parseInt(XmlUtil.text(spec, "minor")));
            } catch (RuntimeException e) {
                throw new DescriptorBindingException("Invalid <specVersion>", e);
            }
        }
        URL baseURL = null;
        String base = XmlUtil.text(root, "URLBase");
        if (base != null && !base.isEmpty()) {
            try {
                baseURL = new URL(base);
            } catch (MalformedURLException e) {
                throw new DescriptorBindingException("Invalid <URLBase>: " + base, e);
            }
        }
        return bind(device, undescribedDevice.getIdentity(), true, version, baseURL);
    }

    private RemoteDevice bind(Element device, RemoteDeviceIdentity rootIdentity, boolean isRoot, UDAVersion version,
                              URL baseURL) throws DescriptorBindingException, ValidationException {
        String typeText = XmlUtil.text(device, "deviceType");
        String udnText = XmlUtil.text(device, "UDN");
        List<ValidationError> errors = new ArrayList<>();
        if (typeText == null || typeText.isEmpty()) {
            errors.add(new ValidationError(RemoteDevice.class, "type", "Device has no <deviceType>"));
        }
        if (!isRoot && (udnText == null || udnText.isEmpty())) {
            errors.add(new ValidationError(RemoteDevice.class, "identity", "Embedded device has no <UDN>"));
        }
        if (!errors.isEmpty()) {
            throw new ValidationException("Validation of device description failed", errors);
        }
        DeviceType type;
        try {
            type = DeviceType.valueOf(typeText);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Invalid device type", Collections.singletonList(
                    new ValidationError(RemoteDevice.class, "type", e.getMessage())));
        }
        UDN udn = udnText == null || udnText.isEmpty() ? rootIdentity.getUdn() : UDN.valueOf(udnText);
        // Only the friendly name, manufacturer, model name, model description and model number are
        // kept. Cling's binder also reads the serial number, UPC, presentation URL, manufacturer
        // URL and model URL; these stay unset in this stub.
        DeviceDetails details = new DeviceDetails(isRoot ? baseURL : null, XmlUtil.text(device, "friendlyName"),
                new ManufacturerDetails(XmlUtil.text(device, "manufacturer")),
                new ModelDetails(XmlUtil.text(device, "modelName"), XmlUtil.text(device, "modelDescription"),
                        XmlUtil.text(device, "modelNumber")));

        List<Icon> icons = new ArrayList<>();
        for (Element icon : XmlUtil.children(XmlUtil.child(device, "iconList"), "icon")) {
            icons.add(new Icon(XmlUtil.text(icon, "mimetype"), intOf(XmlUtil.text(icon, "width")),
                    intOf(XmlUtil.text(icon, "height")), intOf(XmlUtil.text(icon, "depth")),
                    uri(XmlUtil.text(icon, "url"))));
        }
        List<RemoteService> services = new ArrayList<>();
        for (Element s : XmlUtil.children(XmlUtil.child(device, "serviceList"), "service")) {
            String serviceType = XmlUtil.text(s, "serviceType");
            String serviceId = XmlUtil.text(s, "serviceId");
            try {
                services.add(new RemoteService(ServiceType.valueOf(serviceType), serviceId(serviceId),
                        uri(XmlUtil.text(s, "SCPDURL")), uri(XmlUtil.text(s, "controlURL")),
                        uri(XmlUtil.text(s, "eventSubURL"))));
            } catch (RuntimeException e) {
                throw new DescriptorBindingException("Invalid service " + serviceType + " / " + serviceId, e);
            }
        }
        List<RemoteDevice> embedded = new ArrayList<>();
        for (Element d : XmlUtil.children(XmlUtil.child(device, "deviceList"), "device")) {
            embedded.add(bind(d, rootIdentity, false, version, null));
        }
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, rootIdentity);
        return new RemoteDevice(identity, version, type, details, icons.toArray(new Icon[0]),
                services.toArray(new RemoteService[0]), embedded.toArray(new RemoteDevice[0]));
    }

    /** "urn:upnp-org:serviceId:X"; a bare id (some devices send one) is taken as a UDA service id. */
    private static ServiceId serviceId(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("Missing <serviceId>");
        }
        return s.startsWith("urn:") ? ServiceId.valueOf(s) : new UDAServiceId(s);
    }

    private static URI uri(String s) throws DescriptorBindingException {
        if (s == null) {
            return null;
        }
        try {
            return new URI(s.replace(" ", "%20"));
        } catch (URISyntaxException e) {
            throw new DescriptorBindingException("Invalid URI: " + s, e);
        }
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
