/*
 * Wraps one entry of a UPnP content directory listing, either a DIDL container or an item,
 * together with the service it was browsed from, so a list can display and tell entries apart. The
 * container flag, set by the constructor used, decides whether getContainer or getItem casts the
 * stored object. A container flagged as parent is displayed as "Super Level" instead of its title.
 * Equality goes by the DIDL id only.
 */
package org.lanvalia.mediaserver;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

public class ContentItem {
    private Service service;
    private DIDLObject content;
    private String id;
    /**
     * Set to true by the container constructor and false by the item constructor; the two-string
     * constructor leaves it null.
     */
    private Boolean isContainer;
    /**
     * Marks a container that stands for the level above; only the container constructor can set
     * it.
     */
    private Boolean isParentItem = false;
    private Device device;

    public String DlnaID;
    public String DlnaTitle;

    public ContentItem(String dlnaId, String dlnaTitle) {
        this.DlnaID = dlnaId;
        this.DlnaTitle = dlnaTitle;
    }

    public ContentItem(Container content, Service service, Boolean isParentItem) {
        this.service = service;
        this.content = content;
        this.id = content.getId();
        this.isContainer = true;
        this.isParentItem = isParentItem;
    }

    public ContentItem(Item content, Service service) {
        this.service = service;
        this.content = content;
        this.id = content.getId();
        // The field initializer has already set isParentItem to false before this body runs, so
        // isContainer becomes false here.
        this.isContainer = isParentItem;
    }

    public boolean IsParentItem() {
        return this.isParentItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentItem that = (ContentItem) o;

        // Two entries with the same DIDL id are equal even if they wrap different objects or
        // services.
        if (!id.equals(that.id)) return false;
        return true;
    }

    public Container getContainer() {
        if (isContainer) return (Container) content;
        return null;
    }

    public Item getItem() {
        if (isContainer) return null;
        else return (Item) content;
    }

    public Service getService() {
        return this.service;
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    public Boolean isContainer() {
        return isContainer;
    }

    @Override
    public String toString() {
        // Containers get a leading space before the title, which sets them apart from items in a
        // plain text list.
        if (isParentItem) return "Super Level";
        return isContainer ? " " + content.getTitle() : content.getTitle();
    }
}
