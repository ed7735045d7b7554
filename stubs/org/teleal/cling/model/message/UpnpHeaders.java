// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Message headers by name. Names are normalised to their first letter upper case and the rest lower case
 * ("ST" and "st" are "St", "CACHE-CONTROL" is "Cache-control"), so lookups may use any case.
 */
public class UpnpHeaders extends LinkedHashMap<String, List<String>> {

    private static String normalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase();
    }

    @Override
    public List<String> put(String key, List<String> value) {
        return super.put(normalize(key), value);
    }

    @Override
    public List<String> get(Object key) {
        return super.get(key instanceof String ? normalize((String) key) : key);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key instanceof String ? normalize((String) key) : key);
    }

    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) {
            values = new ArrayList<>();
            put(name, values);
        }
        values.add(value);
    }

    /** The first value of the header, or null. */
    public String getFirstHeader(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
