/*
 * Event record for a network action: the BaseEventBean header plus a data object with host, port,
 * code, type and reason, all set once in the constructor and only readable after that.
 */
package com.zentalia.statistics.bean;

public class EventNetWorkBean extends BaseEventBean {

    private NetWorkData data;

    /**
     * The last five arguments go straight into NetWorkData in the same order; port and code are
     * ints, so a missing value must still be passed as some number.
     */
    public EventNetWorkBean(int formatVersion,String uuid,String origin,String action, String currentTime,String host,int port,int code,String type,String reason){
        super(formatVersion,uuid,origin,action,currentTime);

        data = new NetWorkData(host,port,code,type,reason);
    }

    public NetWorkData getData() {
        return data;
    }

    public class NetWorkData{
        private String host;
        private int port;
        private int code;
        private String type;
        private String reason;

        public NetWorkData(String host,int port,int code,String type,String reason){
            this.host = host;
            this.port = port;
            this.code = code;
            this.type = type;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getReason() {
            return reason;
        }

        public String getType() {
            return type;
        }
    }
}
