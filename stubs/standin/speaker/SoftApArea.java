/*
 * Part of the stand-in speaker (see StandInSpeaker): its Wi-Fi setup through its own access point (soft-AP). The
 * access points it "sees" are State.aps; wlanGetApListEx lists them, wlanConnectApEx joins one when the
 * authentication and the (hex) password match it: the speaker leaves the network for REJOIN_MS and comes back with
 * netstat 2 (on the router); otherwise it stays off the router (netstat unchanged).
 */
package standin.speaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SoftApArea {

    /** An access point in range; an empty password: an open network. */
    public static final class Ap {
        public final String ssid;
        public final int channel;
        public final String password;
        public final int rssi;

        public Ap(String ssid, int channel, String password, int rssi) {
            this.ssid = ssid;
            this.channel = channel;
            this.password = password;
            this.rssi = rssi;
        }

        String auth() {
            return password.isEmpty() ? "OPEN" : "WPA2PSK";
        }

        String encry() {
            return password.isEmpty() ? "NONE" : "AES";
        }
    }

    public static final class State {
        public final List<Ap> aps = new CopyOnWriteArrayList<>();
    }

    /** Time away from the network while joining the router. */
    private static final long REJOIN_MS = 1500;

    private static final Map<StandInSpeaker, State> STATES = new ConcurrentHashMap<>();
    private static final Pattern CONNECT = Pattern.compile(
            "wlanConnectApEx:ssid=(.*):ch=(\\d*):auth=(\\w*):encry=(\\w*):pwd=([0-9a-fA-F]*):chext=\\d+");

    private SoftApArea() {
    }

    public static State state(StandInSpeaker s) {
        return STATES.computeIfAbsent(s, k -> new State());
    }

    static void install(StandInSpeaker s) {
        State st = state(s);
        s.commands.put("wlanGetApListEx", c -> {
            StringBuilder sb = new StringBuilder("{\"res\":\"" + st.aps.size() + "\",\"aplist\":[");
            for (Ap ap : st.aps) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append("{\"SSID\":").append(StandInSpeaker.quote(ap.ssid)).append(",\"RSSI\":\"").append(ap.rssi)
                        .append("\",\"Channel\":\"").append(ap.channel).append("\",\"Auth\":\"").append(ap.auth())
                        .append("\",\"Encry\":\"").append(ap.encry()).append("\"}");
            }
            return sb.append("]}").toString();
        });
        s.commands.put("wlanConnectApEx", c -> {
            Matcher m = CONNECT.matcher(c);
            if (!m.matches()) return "Failed";
            for (Ap ap : st.aps) {
                if (ap.ssid.equals(m.group(1))) {
                    if (ap.auth().equals(m.group(3)) && ap.encry().equals(m.group(4))
                            && ap.password.equals(HttpApiArea.fromHex(m.group(5)))) {
                        FirmwareArea.away(s, REJOIN_MS, () -> {
                            s.status.put("netstat", "2");
                            s.status.put("essid", ap.ssid);
                        });
                    }
                    return "OK";
                }
            }
            return "Failed";
        });
    }
}
