// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;

/** object.item.audioItem.musicTrack, with upnp:album and upnp:artist. */
public class MusicTrack extends Item {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");
    private final String album;
    private final PersonWithRole[] artists;

    public MusicTrack(String id, String parentID, String title, String creator, String album, PersonWithRole artist,
                      Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
        this.album = album;
        this.artists = artist == null ? new PersonWithRole[0] : new PersonWithRole[]{artist};
    }

    public String getAlbum() {
        return album;
    }

    public PersonWithRole[] getArtists() {
        return artists;
    }
}
