// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.types;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UDN {
    private static final String PREFIX = "uuid:";
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    /** Parses "uuid:..." (the prefix is optional). */
    public static UDN valueOf(String udnString) {
        String s = udnString.trim();
        return new UDN(s.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) ? s.substring(PREFIX.length()) : s);
    }

    /** A UDN that stays the same for this system and salt across runs. */
    public static UDN uniqueSystemIdentifier(String salt) {
        // Unlike Cling, no host name or network address goes into the hash.
        String system = salt + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name")
                + "|" + System.getProperty("java.vm.name");
        return new UDN(UUID.nameUUIDFromBytes(system.getBytes(StandardCharsets.UTF_8)).toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }

    @Override
    public String toString() {
        return PREFIX + identifierString;
    }
}
