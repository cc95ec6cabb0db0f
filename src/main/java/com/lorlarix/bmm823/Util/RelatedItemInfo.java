package com.lorlarix.bmm823.Util;

import java.util.ArrayList;
import java.util.Collections;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.stream.StreamInfo;

public class RelatedItemInfo extends ListInfo<InfoItem> {

    public RelatedItemInfo(int serviceId, ListLinkHandler listUrlIdHandler, String name) {
        super(serviceId, listUrlIdHandler, name);
    }

    /**
     * Wraps a stream's related items as a list info, using the stream's URLs, id, name and
     * service.
     */
    public static RelatedItemInfo getInfo(StreamInfo streamInfo) {
        //noinspection ConstantConditions
        ListLinkHandler urlIdHandler = new ListLinkHandler(streamInfo.getOriginalUrl(), streamInfo.getUrl(), streamInfo.getId(), Collections.emptyList(), null);

        RelatedItemInfo info = new RelatedItemInfo(streamInfo.getServiceId(), urlIdHandler, streamInfo.getName());
        // The list is copied, so changes to it do not reach streamInfo's list. A null related list
        // would throw here.
        info.setRelatedItems(new ArrayList<>(streamInfo.getRelatedItems()));

        return info;
    }
}
