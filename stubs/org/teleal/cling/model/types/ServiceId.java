// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** urn:&lt;namespace&gt;:serviceId:&lt;id&gt; */
public class ServiceId {
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):serviceId:(.+)");
    private final String namespace;
    private final String id;

    public ServiceId(String namespace, String id) {
        this.namespace = namespace;
        this.id = id;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getId() {
        return id;
    }

    public static ServiceId valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Can't parse service ID string (namespace/id): " + s);
        }
        return new ServiceId(m.group(1), m.group(2));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":serviceId:" + id;
    }
}
