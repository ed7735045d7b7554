package org.lanvalia.mediaserver.utils;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

/**
 * Reads metadata out of DIDL content.
 */
public class DIDLContentScanner {

    /** The item's upnp:albumArtURI, or "" when it has none. */
    public static String getAlbumArtURI(Item item) {
        // A null item also gives "".
        if (item != null) {
            for (DIDLObject.Property property : item.getProperties()) {
                // The descriptor name is compared ignoring case. The first album-art property that
                // has a value wins.
                if (DIDLObject.Property.ALBUM_ART_URI.equalsIgnoreCase(property.getDescriptorName())
                        && property.getValue() != null) {
                    return property.getValue().toString();
                }
            }
        }
        return "";
    }
}
