// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A DIDL-Lite object (container or item): id, parent, dc:title, dc:creator, upnp:class, resources, properties. */
public abstract class DIDLObject {

    /** The upnp:class value, e.g. "object.container" or "object.item.audioItem.musicTrack". */
    public static class Class {
        private final String value;

        public Class(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A further metadata element (e.g. upnp:albumArtURI) under its descriptor name, without namespace prefix. */
    public static class Property<V> {
        public static final String ALBUM_ART_URI = "albumArtURI";
        private final V value;
        private final String descriptorName;

        /**
         * In Cling Property is abstract and is used through its subclasses, while this stub builds
         * it directly from a value and a descriptor name.
         */
        public Property(V value, String descriptorName) {
            this.value = value;
            this.descriptorName = descriptorName;
        }

        public V getValue() {
            return value;
        }

        public String getDescriptorName() {
            return descriptorName;
        }
    }

    /**
     * These fields are final with no setters here, unlike Cling's DIDLObject, whose id, parent,
     * title, creator and class can be set after construction.
     */
    private final String id;
    private final String parentID;
    private final String title;
    private final String creator;
    private final Class clazz;
    private boolean restricted = true;
    private WriteStatus writeStatus;
    private final List<Res> resources = new ArrayList<>();
    private final List<Property> properties = new ArrayList<>();

    protected DIDLObject(String id, String parentID, String title, String creator, Class clazz, Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.clazz = clazz;
        if (resources != null) {
            this.resources.addAll(Arrays.asList(resources));
        }
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public Class getClazz() {
        return clazz;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public WriteStatus getWriteStatus() {
        return writeStatus;
    }

    public void setWriteStatus(WriteStatus writeStatus) {
        this.writeStatus = writeStatus;
    }

    public List<Res> getResources() {
        return resources;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public DIDLObject addProperty(Property property) {
        properties.add(property);
        return this;
    }
}
