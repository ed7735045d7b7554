/*
 * Part of the stand-in speaker (see StandInSpeaker): the HTTP API commands (status, multiroom, network,
 * device name, pass-through custom commands, TVS), answering from the speaker's state. The group is kept in
 * StandInSpeaker.master / slaves (the UPnP side reads them too); a slave joins a master whose own access point
 * (status "ssid") it is told to connect to, with that access point's password.
 */
package standin.speaker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HttpApiArea {

    /** This area's state of one speaker. */
    public static final class State {
        /** Commands passed through to the piano ("passthrough:<data>"), in order. */
        public final List<String> passthrough = new CopyOnWriteArrayList<>();
        public volatile String tvsProductID = "";
        public volatile String tvsClientID = "";
        public volatile String tvsRefreshToken = "";
        public volatile int tvsDebugMode = 0;
    }

    private static final Map<StandInSpeaker, State> STATES = new ConcurrentHashMap<>();

    private HttpApiArea() {
    }

    public static State state(StandInSpeaker s) {
        return STATES.computeIfAbsent(s, k -> new State());
    }

    static void install(StandInSpeaker s) {
        State st = state(s);
        s.status.putIfAbsent("securemode", "1");
        s.status.putIfAbsent("psk", s.uuid.substring(0, Math.min(8, s.uuid.length())));
        s.status.putIfAbsent("WifiChannel", "6");
        s.status.putIfAbsent("group", "0");
        s.commands.put("getStatusEx", c -> s.statusJson());
        s.commands.put("getNetwork", c -> "{\"ssid\":" + str(s, "ssid") + ",\"securemode\":" + str(s, "securemode")
                + ",\"psk\":" + str(s, "psk") + ",\"WifiChannel\":" + str(s, "WifiChannel") + "}");
        s.commands.put("setDeviceName", c -> {
            String name = rest(c);
            if (name.isEmpty()) return "Failed";
            s.status.put("DeviceName", name);
            return "OK";
        });
        s.commands.put("passthrough", c -> {
            st.passthrough.add(rest(c));
            return "OK";
        });
        s.commands.put("multiroom", c -> multiroom(s, c));
        s.commands.put("ConnectMasterAp", c -> connectMasterAp(s, c));
        s.commands.put("getTvsDevInfo", c -> encrypt("{\"client_id\":" + StandInSpeaker.quote(st.tvsClientID)
                + ",\"client_secret\":" + StandInSpeaker.quote(st.tvsProductID) + "}", s.uuid.substring(0, 16)));
        s.commands.put("TvsState", c -> "{\"login\":\"" + (st.tvsRefreshToken.isEmpty() ? 0 : 1)
                + "\",\"debug_mode\":\"" + st.tvsDebugMode + "\"}");
        s.commands.put("setTvsClientID", c -> {
            int nl = c.indexOf('\n');
            try {
                JsonObject p = JsonParser.parseString(nl < 0 ? "" : c.substring(nl + 1)).getAsJsonObject();
                if (!p.has("productID") || !p.has("clientID") || p.get("clientID").getAsString().isEmpty()) {
                    return "Failed";
                }
                st.tvsProductID = p.get("productID").getAsString();
                st.tvsClientID = p.get("clientID").getAsString();
                st.tvsRefreshToken = p.has("refreshToken0") ? p.get("refreshToken0").getAsString() : "";
                return "OK";
            } catch (RuntimeException e) {
                return "Failed";
            }
        });
        s.commands.put("setTVSDebugMode", c -> {
            try {
                st.tvsDebugMode = Integer.parseInt(arg(c, 1));
                return "OK";
            } catch (NumberFormatException e) {
                return "Failed";
            }
        });
        s.commands.put("TvsLogout", c -> {
            if (st.tvsRefreshToken.isEmpty()) return "Failed";
            st.tvsRefreshToken = "";
            return "OK";
        });
    }

    private static String multiroom(StandInSpeaker s, String c) {
        String sub = arg(c, 1);
        switch (sub) {
            case "getSlaveList":
                return slaveListJson(s);
            case "SlaveKickout":
                for (StandInSpeaker slave : s.slaves) {
                    if (slave.ip.equals(arg(c, 2))) {
                        leave(slave);
                        return "OK";
                    }
                }
                return "Failed";
            case "Ungroup":
                for (StandInSpeaker slave : s.slaves) leave(slave);
                if (s.master != null) leave(s);
                return "OK";
            case "ConnnectAP": {
                // relay: the speaker at the given address carries out the command that follows it
                String[] p = c.split(":", 4);
                StandInSpeaker target = p.length == 4 ? StandInSpeaker.byIp(p[2]) : null;
                if (target == null) return "Failed";
                return connectMasterAp(target, p[3]);
            }
            default:
                return "unknown command";
        }
    }

    /**
     * {"slaves":n,"slave_list":[{"uuid","ip","ssid","name","version","mask"}]}, as getSlaveDevices reads it; a slave's
     * mask is the SlaveMask it reports itself (RenderingControl MultiPlaySlaveMask).
     */
    public static String slaveListJson(StandInSpeaker s) {
        StringBuilder sb = new StringBuilder("{\"slaves\":").append(s.slaves.size()).append(",\"slave_list\":[");
        for (StandInSpeaker slave : s.slaves) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"uuid\":").append(StandInSpeaker.quote(slave.udn()))
                    .append(",\"ip\":").append(StandInSpeaker.quote(slave.ip))
                    .append(",\"ssid\":").append(str(slave, "ssid"))
                    .append(",\"name\":").append(str(slave, "DeviceName"))
                    .append(",\"version\":").append(str(slave, "firmware"))
                    .append(",\"mask\":\"").append(UpnpArea.of(slave).slaveMask).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** ConnectMasterAp:ssid=HEX:ch=N:auth=WPA2PSK|OPEN:encry=AES|NONE:pwd=HEX:chext=N, carried out by s. */
    private static String connectMasterAp(StandInSpeaker s, String c) {
        Map<String, String> f = new HashMap<>();
        for (String part : c.split(":")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String ssid = fromHex(f.get("ssid"));
        StandInSpeaker master = null;
        for (StandInSpeaker m : StandInSpeaker.RUNNING) {
            if (m != s && ssid != null && ssid.equals(String.valueOf(m.status.get("ssid")))) master = m;
        }
        if (master == null) return "Failed";
        boolean secured = !"0".equals(String.valueOf(master.status.get("securemode")));
        String pwd = fromHex(f.get("pwd"));
        if (secured ? !"WPA2PSK".equals(f.get("auth")) || !String.valueOf(master.status.get("psk")).equals(pwd)
                : !"OPEN".equals(f.get("auth"))) {
            return "Failed";
        }
        join(s, master);
        return "OK";
    }

    static synchronized void join(StandInSpeaker slave, StandInSpeaker master) {
        if (slave.master != null) leave(slave);
        for (StandInSpeaker own : slave.slaves) leave(own);
        slave.master = master;
        master.slaves.add(slave);
        slave.status.put("group", "1");
        slave.status.put("master_uuid", master.uuid);
        slave.status.put("master_ip", master.ip);
    }

    static synchronized void leave(StandInSpeaker slave) {
        StandInSpeaker master = slave.master;
        if (master != null) master.slaves.remove(slave);
        slave.master = null;
        slave.status.put("group", "0");
        slave.status.remove("master_uuid");
        slave.status.remove("master_ip");
    }

    /** AES-128-CBC, PKCS#5 padding, key = IV = key16, Base64: how the speaker encrypts its TVS device info. */
    static String encrypt(String plain, String key16) {
        try {
            byte[] key = key16.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "Failed";
        }
    }

    private static String arg(String c, int i) {
        String[] p = c.split(":", i + 2);
        return p.length > i ? p[i] : "";
    }

    private static String rest(String c) {
        return c.substring(c.indexOf(':') + 1);
    }

    private static String str(StandInSpeaker s, String key) {
        return StandInSpeaker.quote(String.valueOf(s.status.getOrDefault(key, "")));
    }

    static String fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
