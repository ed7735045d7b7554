// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** urn:&lt;namespace&gt;:service:&lt;type&gt;:&lt;version&gt; */
public class ServiceType {
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):service:([^:]+):([0-9]+)");
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static ServiceType valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Can't parse service type string (namespace/type/version): " + s);
        }
        return new ServiceType(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
    }

    /** Same namespace and type, and at least that version. */
    public boolean implementsVersion(ServiceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
