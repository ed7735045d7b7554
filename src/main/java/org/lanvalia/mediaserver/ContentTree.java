/*
 * Keeps one process-wide map from DIDL id to ContentNode, seeded at class load with the root
 * container; nodes are added and looked up by id, as HttpServer does with a request path.
 */
package org.lanvalia.mediaserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;

/**
 * The shared content by DIDL id: the root container "0" and every container and item added under it.
 */
public class ContentTree {
    public final static String ROOT_ID = "0";

    private static final Map<String, ContentNode> contentMap = new ConcurrentHashMap<String, ContentNode>();
    /**
     * Must stay below contentMap: static fields initialize in source order, and createRootNode
     * puts into the map, which would still be null above it.
     */
    private static final ContentNode rootNode = createRootNode();

    private static ContentNode createRootNode() {
        Container root = new Container(ROOT_ID, "-1", "GNaP MediaServer root directory", "GNaP MediaServer",
                new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        ContentNode node = new ContentNode(ROOT_ID, root);
        contentMap.put(ROOT_ID, node);
        return node;
    }

    public static ContentNode getRootNode() {
        return rootNode;
    }

    public static ContentNode getNode(String id) {
        // ConcurrentHashMap throws on a null key, so a null id gives null here instead.
        return id == null ? null : contentMap.get(id);
    }

    public static void addNode(String id, ContentNode node) {
        contentMap.put(id, node);
    }
}
