// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

/** A DIDL-Lite container with its child containers and items; the childCount attribute is kept by the caller. */
public class Container extends DIDLObject {
    private Integer childCount;
    private final List<Container> containers = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                     Integer childCount) {
        super(id, parentID, title, creator, clazz);
        this.childCount = childCount;
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public Container addContainer(Container container) {
        containers.add(container);
        return this;
    }

    public Container addItem(Item item) {
        items.add(item);
        return this;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public List<Item> getItems() {
        return items;
    }
}
