/*
 * Exposes the media server's content tree over UPnP through Cling's annotation binding. The class
 * annotations declare the service and its state variables, and each @UpnpAction method becomes an
 * action whose arguments map to those variables. Browse looks a node up in ContentTree and
 * serializes the result as DIDL-Lite XML. The result is either the node itself, or a page of its
 * children with containers first, then items. The capability queries report nothing supported, and
 * the system update ID is always 0.
 */
package org.lanvalia.mediaserver;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.binding.annotations.UpnpAction;
import org.teleal.cling.binding.annotations.UpnpInputArgument;
import org.teleal.cling.binding.annotations.UpnpOutputArgument;
import org.teleal.cling.binding.annotations.UpnpService;
import org.teleal.cling.binding.annotations.UpnpServiceId;
import org.teleal.cling.binding.annotations.UpnpServiceType;
import org.teleal.cling.binding.annotations.UpnpStateVariable;
import org.teleal.cling.binding.annotations.UpnpStateVariables;
import org.teleal.cling.model.a_2;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * The media server's ContentDirectory:1 service over the ContentTree: Browse (metadata of an object, or the
 * direct children of a container, a page at a time) and the capability queries (no search, no sorting).
 */
@UpnpService(serviceId = @UpnpServiceId("ContentDirectory"),
        serviceType = @UpnpServiceType(value = "ContentDirectory", version = 1))
@UpnpStateVariables({
        // Index, Count and UpdateID are unsigned 4-byte integers (ui4), matching the long
        // parameters and results of browse; of all these variables only SystemUpdateID is evented.
        @UpnpStateVariable(name = "A_ARG_TYPE_ObjectID", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_BrowseFlag", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Filter", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_SortCriteria", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Index", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Count", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_UpdateID", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "SearchCapabilities", sendEvents = false),
        @UpnpStateVariable(name = "SortCapabilities", sendEvents = false),
        @UpnpStateVariable(name = "SystemUpdateID", datatype = "ui4")
})
public class ContentDirectoryService {
    /** UPnP ContentDirectory errors. */
    public static final int NO_SUCH_OBJECT = 701;
    // Returned when direct children are asked of an item, which cannot have any.
    public static final int NO_SUCH_CONTAINER = 710;

    @UpnpAction(out = @UpnpOutputArgument(name = "SearchCaps", stateVariable = "SearchCapabilities"))
    public String getSearchCapabilities() {
        // An empty capability list tells clients that Search is not supported.
        return "";
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "SortCaps", stateVariable = "SortCapabilities"))
    public String getSortCapabilities() {
        // Empty, so no sort criteria are accepted.
        return "";
    }

    @UpnpAction(name = "GetSystemUpdateID", out = @UpnpOutputArgument(name = "Id", stateVariable = "SystemUpdateID"))
    public long getSystemUpdateID() {
        // A constant 0, which is also the update ID of every browse result.
        return 0;
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "UpdateID", getterName = "getContainerUpdateID")})
    public BrowseResult browse(@UpnpInputArgument(name = "ObjectID") String objectId,
                               @UpnpInputArgument(name = "BrowseFlag") String browseFlag,
                               @UpnpInputArgument(name = "Filter") String filter,
                               @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") long firstResult,
                               @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") long maxResults,
                               @UpnpInputArgument(name = "SortCriteria") String orderBy) throws ActionException {
        // Looks the node up by ObjectID; an unknown id becomes UPnP error 701.
        ContentNode node = ContentTree.getNode(objectId);
        if (node == null) {
            throw new ActionException(NO_SUCH_OBJECT, "No such object: " + objectId);
        }
        DIDLContent didl = new DIDLContent();
        if ("BrowseMetadata".equals(browseFlag)) {
            if (node.isItem()) {
                didl.addItem(node.getItem());
            } else {
                didl.addContainer(node.getContainer());
            }
            // Metadata always describes exactly one object: NumberReturned and TotalMatches are
            // both 1, and the paging arguments are not used.
            return new BrowseResult(new DIDLParser().generate(didl), 1, 1, 0);
        }
        if (!"BrowseDirectChildren".equals(browseFlag)) {
            // Any flag other than the two accepted ones is rejected before the node's type is
            // checked.
            throw new ActionException(a_2.INVALID_ARGS, "Invalid Args: BrowseFlag " + browseFlag);
        }
        if (node.isItem()) {
            throw new ActionException(NO_SUCH_CONTAINER, "No such container: " + objectId);
        }
        Container container = node.getContainer();
        // Indexes count over this combined list: all containers first, then all items.
        List<DIDLObject> children = new ArrayList<DIDLObject>(container.getContainers());
        children.addAll(container.getItems());
        // RequestedCount 0 means all the remaining children. Example: 10 children, StartingIndex 4
        // and RequestedCount 3 give end 7, and children 4, 5 and 6 are returned. The sum is taken
        // in long, so two ui4 values cannot overflow it.
        long end = maxResults == 0 ? children.size() : Math.min(children.size(), firstResult + maxResults);
        // A StartingIndex past the end leaves end below it, so the loop adds nothing.
        for (long i = firstResult; i < end; i++) {
            DIDLObject child = children.get((int) i);
            if (child instanceof Container) {
                didl.addContainer((Container) child);
            } else {
                didl.addItem((Item) child);
            }
        }
        // NumberReturned is clamped to 0 when the start lies past the end, e.g. start 12 of 10
        // children gives 0; TotalMatches is always the full child count.
        return new BrowseResult(new DIDLParser().generate(didl), Math.max(0, end - firstResult), children.size(), 0);
    }
}
