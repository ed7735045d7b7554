/*
 * Serializable holder for three string fields from a service's TXT record. Each defaults to "",
 * and toString joins them as "apc_ip=…,eth_ip=…,bind_port=…" with no trailing comma.
 */
package com.android.wiimu.service.online_service.modle;

import java.io.Serializable;

public class OnlineTxtRecordItem implements Serializable{
    public String apc_ip = "";
    public String eth_ip = "";
    public String bind_port = "";

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder
                .append("apc_ip=").append(apc_ip).append(",")
                .append("eth_ip=").append(eth_ip).append(",")
                .append("bind_port=").append(bind_port)
                .toString();
    }
}
