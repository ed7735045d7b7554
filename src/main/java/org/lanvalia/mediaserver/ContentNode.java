package org.lanvalia.mediaserver;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * One entry of the ContentTree: a container, or an item with the path of the file it serves. The id
 * (its ContentTree key) is the DIDL object's own.
 */
public class ContentNode {
    private Container container;
    private Item item;
    private String fullPath;

    /**
     * The id is not kept here; lookups go by the ContentTree key.
     */
    public ContentNode(String id, Container container) {
        this.container = container;
    }

    public ContentNode(String id, Item item, String fullPath) {
        this.item = item;
        this.fullPath = fullPath;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Only the item constructor sets item, so this alone tells the two kinds apart. fullPath is
     * null for containers.
     */
    public boolean isItem() {
        return item != null;
    }
}
