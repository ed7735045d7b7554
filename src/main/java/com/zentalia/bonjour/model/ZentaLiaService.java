/*
 * Carries one discovered service: five identifying values fixed at construction plus resolved
 * details such as host, port, address, uuid, record data and a time. Instances are made only
 * through the nested Builder, either from the identifying values or by copying an existing service
 * and overwriting chosen fields, which lets the database layer merge stored values into a service
 * it already has. No setters exist, so a built service changes only through the map, array or Date
 * it shares with its builder. getTimeStr turns the time into the text that gets stored and parsed
 * back.
 */
package com.zentalia.bonjour.model;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class ZentaLiaService {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own for getTimeStr and toString.
     */
    private static final ThreadLocal<SimpleDateFormat> formater =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Final and set only by a Builder constructor; they identify the service and survive every
     * rebuild unchanged.
     */
    private final int flags;
    private final int ifIndex;
    private final String serviceName;
    private final String regType;
    private final String domain;

    /**
     * Unset fields stay null or 0 until a Builder setter fills them.
     */
    private String fullName;
    private String hostName;
    private int port;
    private Map<String, String> txtRecord;
    private int rrtype;
    private int rrclass;
    private byte[] rdata;
    private int ttl;
    private String ip;
    private String uuid;
    private Date time;

    public int getFlags() {
        return flags;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegType() {
        return regType;
    }

    public String getDomain() {
        return domain;
    }

    public String getFullName() {
        return fullName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public Map<String, String> getTxtRecord() {
        return txtRecord;
    }

    public int getRrtype() {
        return rrtype;
    }

    public int getRrclass() {
        return rrclass;
    }

    public byte[] getRdata() {
        return rdata;
    }

    public int getTtl() {
        return ttl;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Returns the empty string rather than null when no time is set; otherwise year-month-day then
     * hours:minutes:seconds in 24-hour form, the layout the database side parses back.
     */
    public String getTimeStr() {
        if (time == null) {
            return "";
        }
        return formater.get().format(time);
    }

    @Override
    public String toString() {
        // rdata prints as its byte values and a missing time as null, so unset fields show as null
        // rather than failing.
        return "ZentaLiaService{" +
                "flags=" + flags +
                ", ifIndex=" + ifIndex +
                ", serviceName='" + serviceName + '\'' +
                ", regType='" + regType + '\'' +
                ", domain='" + domain + '\'' +
                ", fullName='" + fullName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", port=" + port +
                ", txtRecord=" + txtRecord +
                ", rrtype=" + rrtype +
                ", rrclass=" + rrclass +
                ", rdata=" + Arrays.toString(rdata) +
                ", ttl=" + ttl +
                ", ip='" + ip + '\'' +
                ", uuid='" + uuid + '\'' +
                ", time=" + (time == null ? "null" : formater.get().format(time)) +
                '}';
    }

    /**
     * References to txtRecord, rdata and time are taken as they are, not copied, so the service
     * and its builder share those objects.
     */
    protected ZentaLiaService(Builder builder) {
        this.flags = builder.flags;
        this.ifIndex = builder.ifIndex;
        this.serviceName = builder.serviceName;
        this.regType = builder.regType;
        this.domain = builder.domain;
        this.fullName = builder.fullName;
        this.hostName = builder.hostName;
        this.port = builder.port;
        this.txtRecord = builder.txtRecord;
        this.rrtype = builder.rrtype;
        this.rrclass = builder.rrclass;
        this.rdata = builder.rdata;
        this.ttl = builder.ttl;
        this.ip = builder.ip;
        this.uuid = builder.uuid;
        this.time = builder.time;
    }

    public static class Builder {
        private final int flags;
        private final int ifIndex;
        private final String serviceName;
        private final String regType;
        private final String domain;
        private String fullName;
        private String hostName;
        private int port;
        private Map<String, String> txtRecord;
        private int rrtype;
        private int rrclass;
        private byte[] rdata;
        private int ttl;
        private String ip;
        private String uuid;
        private Date time;

        /**
         * Starts a service from its five identifying values; every other field begins as null or
         * 0.
         */
        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        /**
         * Copies every field, the final ones included, so build() after a few setter calls gives
         * the same service with only those fields changed; ZentaliaDatebase.get uses this to
         * overlay stored columns.
         */
        public Builder(ZentaLiaService service) {
            this.flags = service.flags;
            this.ifIndex = service.ifIndex;
            this.serviceName = service.serviceName;
            this.regType = service.regType;
            this.domain = service.domain;
            this.fullName = service.fullName;
            this.hostName = service.hostName;
            this.port = service.port;
            this.txtRecord = service.txtRecord;
            this.rrtype = service.rrtype;
            this.rrclass = service.rrclass;
            this.rdata = service.rdata;
            this.ttl = service.ttl;
            this.ip = service.ip;
            this.uuid = service.uuid;
            this.time = service.time;
        }

        /**
         * Each setter returns this so calls chain; the last value set for a field wins.
         */
        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder txtRecord(Map<String, String> txtRecord) {
            this.txtRecord = txtRecord;
            return this;
        }

        public Builder rrtype(int rrtype) {
            this.rrtype = rrtype;
            return this;
        }

        public Builder rrclass(int rrclass) {
            this.rrclass = rrclass;
            return this;
        }

        public Builder rdata(byte[] rdata) {
            this.rdata = rdata;
            return this;
        }

        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder time(Date time) {
            this.time = time;
            return this;
        }

        /**
         * Each call makes a new service from the current values, so one builder can produce
         * several that share the same referenced objects.
         */
        public ZentaLiaService build() {
            return new ZentaLiaService(this);
        }
    }
}
