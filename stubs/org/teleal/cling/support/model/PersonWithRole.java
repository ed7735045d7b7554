// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model;

/** A person (e.g. upnp:artist) with an optional role attribute such as "Performer". */
public class PersonWithRole {
    private final String name;
    private final String role;

    public PersonWithRole(String name, String role) {
        this.name = name;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
