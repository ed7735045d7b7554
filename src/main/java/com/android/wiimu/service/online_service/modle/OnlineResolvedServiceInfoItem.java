/*
 * Serializable holder for one resolved network service: name, type, port, host and a nested
 * TXT-record item. Every field starts non-null, so toString always prints comma-separated
 * "key=value" pairs and ends with the nested item's own text.
 */
package com.android.wiimu.service.online_service.modle;

import java.io.Serializable;

public class OnlineResolvedServiceInfoItem implements Serializable {
    public String ServiceName = "";
    public String ServiceType = "";
    public long port = 0;
    public String host = "";
    public OnlineTxtRecordItem nsdTxtRecordItem = new OnlineTxtRecordItem();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder
                .append("ServiceName=").append(ServiceName).append(",")
                .append("ServiceType=").append(ServiceType).append(",")
                .append("port=").append(port).append(",")
                .append("host=").append(host).append(",")
                .append(nsdTxtRecordItem.toString())
                .toString();
    }
}
