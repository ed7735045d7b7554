/*
 * Part of the stand-in speaker (see StandInSpeaker, UpnpArea): the SOAP action table of its UPnP services, each
 * action reading or changing the state UpnpArea keeps, and the LastChange documents its events carry.
 */
package standin.speaker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpnpActions {

    private static final Pattern TRACK = Pattern.compile("<Track(\\d+)>(.*?)</Track\\1>", Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("<Item(\\d+)>(.*?)</Item\\1>", Pattern.DOTALL);

    private UpnpActions() {
    }

    static void register(UpnpArea a) {
        Map<String, Function<Map<String, String>, Map<String, String>>> t = a.actions;
        // ---- AVTransport
        t.put("AVTransport#SetAVTransportURI", in -> {
            a.uri = in.getOrDefault("CurrentURI", "");
            a.metadata = in.getOrDefault("CurrentURIMetaData", "");
            a.playMedium = "UPnP";
            a.trackSource = "";
            a.currentQueue = "";
            a.positionMs = 0;
            a.transportState = a.uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
            return null;
        });
        t.put("AVTransport#GetMediaInfo", in -> out("NrTracks", a.uri.isEmpty() ? "0" : "1", "MediaDuration",
                time(duration(a)), "CurrentURI", a.uri, "CurrentURIMetaData", a.metadata, "PlayMedium", a.playMedium,
                "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED", "TrackSource", a.trackSource));
        t.put("AVTransport#GetTransportInfo", in -> out("CurrentTransportState", a.transportState,
                "CurrentTransportStatus", "OK", "CurrentSpeed", "1"));
        t.put("AVTransport#GetPositionInfo", in -> out("Track", a.uri.isEmpty() ? "0" : "1", "TrackDuration",
                time(duration(a)), "TrackMetaData", a.metadata, "TrackURI", a.uri, "RelTime", time(position(a)),
                "AbsTime", time(position(a)), "RelCount", "2147483647", "AbsCount", "2147483647"));
        t.put("AVTransport#GetTransportSettings", in -> out("PlayMode", playMode(a.loopMode), "RecQualityMode",
                "NOT_IMPLEMENTED"));
        t.put("AVTransport#Play", in -> {
            if (a.uri.isEmpty()) throw new UpnpArea.Fault(701, "Transition not available");
            if (!"PLAYING".equals(a.transportState)) {
                a.playingSince = System.currentTimeMillis();
                a.transportState = "PLAYING";
            }
            return null;
        });
        t.put("AVTransport#Pause", in -> {
            if (!"PLAYING".equals(a.transportState)) throw new UpnpArea.Fault(701, "Transition not available");
            a.positionMs = position(a);
            a.transportState = "PAUSED_PLAYBACK";
            return null;
        });
        t.put("AVTransport#Stop", in -> {
            if (!a.uri.isEmpty()) a.transportState = "STOPPED";
            a.positionMs = 0;
            return null;
        });
        t.put("AVTransport#Seek", in -> {
            if (!"REL_TIME".equals(in.get("Unit"))) throw new UpnpArea.Fault(710, "Seek mode not supported");
            long ms = parseTime(in.getOrDefault("Target", ""));
            if (a.uri.isEmpty() || ms < 0 || (duration(a) > 0 && ms > duration(a))) {
                throw new UpnpArea.Fault(711, "Illegal seek target");
            }
            a.positionMs = ms;
            a.playingSince = System.currentTimeMillis();
            return null;
        });
        t.put("AVTransport#Next", in -> step(a, 1));
        t.put("AVTransport#Previous", in -> step(a, -1));
        t.put("AVTransport#GetInfoEx", in -> out("CurrentTransportState", a.transportState, "CurrentTransportStatus",
                "OK", "CurrentSpeed", "1", "Track", String.valueOf(a.currentIndex), "TrackDuration", time(duration(a)),
                "TrackMetaData", a.metadata, "TrackURI", a.uri, "RelTime", time(position(a)), "AbsTime",
                time(position(a)), "LoopMode", a.loopMode, "PlayType", "0", "CurrentVolume", a.volume, "CurrentChannel",
                a.channel, "SlaveFlag", a.s.master == null ? "0" : "1", "MasterUUID",
                a.s.master == null ? "" : a.s.master.udn(), "SlaveList", HttpApiArea.slaveListJson(a.s),
                "PlayMedium", a.playMedium, "TrackSource", a.trackSource, "InternetAccess",
                a.s.status.getOrDefault("internet", "1"), "VerUpdateFlag", a.s.status.getOrDefault("VersionUpdate", "0"),
                "VerUpdateStatus", "0", "BatteryFlag", "0", "BatteryPercent", "0", "TimeStamp", a.volumeStamp,
                "SubNum", a.subscribedServices()));
        t.put("AVTransport#SetPDADeviceInfo", in -> {
            for (String k : new String[]{"ClientUUID", "Endpoint", "CertificatePem", "PrivateKey", "Authorization"}) {
                a.pda.put(k, in.getOrDefault(k, ""));
            }
            return null;
        });
        t.put("AVTransport#GetPDADeviceInfo", in -> out("ClientUUID", a.pda.getOrDefault("ClientUUID", ""),
                "Endpoint", a.pda.getOrDefault("Endpoint", ""), "Authorization", a.pda.getOrDefault("Authorization", "")));
        // ---- RenderingControl
        t.put("RenderingControl#GetVolume", in -> out("CurrentVolume", a.volume));
        t.put("RenderingControl#SetVolume", in -> {
            int v = number(in, "DesiredVolume");
            if (v < 0 || v > 100) throw new UpnpArea.Fault(402, "Invalid Args");
            if (v != a.volume) a.volumeStamp++;
            a.volume = v;
            return null;
        });
        t.put("RenderingControl#GetMute", in -> out("CurrentMute", a.mute ? "1" : "0"));
        t.put("RenderingControl#SetMute", in -> {
            String m = in.getOrDefault("DesiredMute", "");
            a.mute = m.equals("1") || m.equalsIgnoreCase("true");
            return null;
        });
        t.put("RenderingControl#GetChannel", in -> out("CurrentChannel", a.channel));
        t.put("RenderingControl#SetChannel", in -> {
            a.channel = number(in, "DesiredChannel");
            return null;
        });
        t.put("RenderingControl#GetControlDeviceInfo", in -> out("MultiType", a.s.master == null ? "1" : "0",
                "SlaveMask", a.slaveMask, "CurrentVolume", a.volume, "CurrentMute", a.mute ? "1" : "0", "CurrentChannel",
                a.channel, "SlaveList", HttpApiArea.slaveListJson(a.s), "Status", a.s.statusJson()));
        t.put("RenderingControl#MultiPlaySlaveMask", in -> {
            a.slaveMask = number(in, "SlaveMask");
            return null;
        });
        t.put("RenderingControl#SetAlarmQueue", in -> {
            String context = in.getOrDefault("AlarmContext", "");
            Matcher m = ITEM.matcher(context);
            boolean any = false;
            while (m.find()) {
                String name = tag(m.group(2), "Name");
                if (name.isEmpty()) throw new UpnpArea.Fault(402, "Invalid Args");
                a.alarms.put(name, m.group(2));
                any = true;
            }
            if (!any) throw new UpnpArea.Fault(402, "Invalid Args");
            return null;
        });
        t.put("RenderingControl#GetAlarmQueue", in -> {
            String id = in.getOrDefault("QueueID", "");
            StringBuilder sb = new StringBuilder("<AlarmList>");
            int i = 0;
            for (Map.Entry<String, String> e : a.alarms.entrySet()) {
                if (id.isEmpty() || !a.alarms.containsKey(id) || e.getKey().equals(id)) {
                    i++;
                    sb.append("<Item").append(i).append('>').append(e.getValue()).append("</Item").append(i).append('>');
                }
            }
            return out("AlarmContext", sb.append("</AlarmList>"));
        });
        t.put("RenderingControl#DeleteAlarmQueue", in -> {
            if (a.alarms.remove(in.getOrDefault("QueueID", "")) == null) throw new UpnpArea.Fault(800, "No such alarm");
            return null;
        });
        registerPlayQueue(a, t);
    }

    private static void registerPlayQueue(UpnpArea a, Map<String, Function<Map<String, String>, Map<String, String>>> t) {
        t.put("PlayQueue#BrowseQueue", in -> {
            String name = in.getOrDefault("QueueName", "");
            return out("QueueContext", name.equals("TotalQueue") ? totalQueue(a) : queue(a, name));
        });
        t.put("PlayQueue#BrowseQueueUSBDisk", in -> out("QueueContext", queue(a, "USBDiskQueue")));
        Function<Map<String, String>, Map<String, String>> store = in -> {
            String context = in.getOrDefault("QueueContext", "");
            save(a, name(context), context);
            return null;
        };
        t.put("PlayQueue#CreateQueue", store);
        t.put("PlayQueue#ReplaceQueue", store);
        t.put("PlayQueue#BackUpQueue", store);
        t.put("PlayQueue#DeleteQueue", in -> {
            String name = in.getOrDefault("QueueName", "");
            if (a.queues.remove(name) == null) throw new UpnpArea.Fault(800, "No such queue");
            if (name.equals(a.currentQueue)) a.currentQueue = "";
            a.lastChangedQueue = name;
            return null;
        });
        t.put("PlayQueue#AppendTracksInQueue", in -> append(a, in.getOrDefault("QueueContext", ""), 1, Integer.MAX_VALUE));
        t.put("PlayQueue#AppendTracksInQueueEx", in -> append(a, in.getOrDefault("QueueContext", ""),
                number(in, "StartIndex"), number(in, "EndIndex")));
        t.put("PlayQueue#RemoveTracksInQueue", in -> {
            String name = in.getOrDefault("QueueName", "");
            List<String> tracks = tracks(queue(a, name));
            int from = number(in, "StartIndex");
            int to = Math.min(number(in, "EndIndex"), tracks.size());
            if (from < 1 || from > to) throw new UpnpArea.Fault(801, "Invalid index");
            tracks.subList(from - 1, to).clear();
            save(a, name, withTracks(a.queues.get(name), tracks));
            return null;
        });
        t.put("PlayQueue#PlayQueueWithIndex", in -> {
            String name = in.getOrDefault("QueueName", "");
            int index = number(in, "Index");
            if (index < 1 || index > tracks(queue(a, name)).size()) throw new UpnpArea.Fault(801, "Invalid index");
            a.currentQueue = name;
            play(a, index);
            return null;
        });
        t.put("PlayQueue#GetQueueIndex", in -> out("QueueName", a.currentQueue, "CurrentIndex", a.currentIndex));
        t.put("PlayQueue#GetQueueLoopMode", in -> out("LoopMode", a.loopMode));
        t.put("PlayQueue#SetQueueLoopMode", in -> {
            a.loopMode = number(in, "LoopMode");
            return null;
        });
        for (String action : new String[]{"SetQueueRecord", "SetSongsRecord"}) {
            t.put("PlayQueue#" + action, in -> {
                a.records.put(action + ":" + in.getOrDefault("DataService", "") + ":" + in.getOrDefault("DataFile", ""),
                        in.getOrDefault("QueueContext", ""));
                return null;
            });
        }
        t.put("PlayQueue#SearchQueueOnline", in -> {
            String condition = in.getOrDefault("Condition", "").toLowerCase();
            List<String> found = new ArrayList<>();
            for (String q : a.queues.values()) {
                for (String track : tracks(q)) {
                    if (found.size() < number(in, "Count") && unescape(track).toLowerCase().contains(condition)) {
                        found.add(track);
                    }
                }
            }
            return out("QueueContext", withTracks("<PlayList><ListName>" + UpnpArea.esc(in.getOrDefault("QueueName", ""))
                    + "</ListName><ListInfo><SourceName>Search</SourceName></ListInfo><Tracks></Tracks></PlayList>", found));
        });
        t.put("PlayQueue#GetQueueOnline", in -> out("QueueContext", queue(a, in.getOrDefault("QueueName", ""))));
        t.put("PlayQueue#UserRegister", in -> {
            String user = in.getOrDefault("UserName", "");
            if (user.isEmpty() || a.users.containsKey(user)) throw new UpnpArea.Fault(803, "User exists");
            Map<String, String> u = new LinkedHashMap<>();
            u.put("password", in.getOrDefault("Password", ""));
            u.put("email", in.getOrDefault("Email", ""));
            u.put("login", "0");
            a.users.put(user, u);
            return out("Result", "OK");
        });
        t.put("PlayQueue#GetUserLogin", in -> {
            Map<String, String> u = a.users.get(in.getOrDefault("UserID", ""));
            if (u == null || !u.get("password").equals(in.getOrDefault("Password", ""))) {
                throw new UpnpArea.Fault(802, "Login refused");
            }
            u.put("login", "1");
            return out("Result", "OK");
        });
        t.put("PlayQueue#GetUserLogout", in -> {
            Map<String, String> u = a.users.get(in.getOrDefault("UserID", ""));
            if (u != null) u.put("login", "0");
            return out("Result", "OK");
        });
        t.put("PlayQueue#GetUserInfo", in -> {
            String id = in.getOrDefault("UserID", "");
            Map<String, String> u = a.users.getOrDefault(id, Map.of());
            // the Alexa account is the speaker's Alexa sign-in (AlexaArea)
            String login = id.equals("ALEXA") ? AlexaArea.state(a.s).get("login") : u.getOrDefault("login", "0");
            return out("Result", "{\"UserID\":" + StandInSpeaker.quote(id) + ",\"Login\":"
                    + StandInSpeaker.quote(login) + ",\"Email\":"
                    + StandInSpeaker.quote(u.getOrDefault("email", "")) + "}");
        });
        t.put("PlayQueue#GetUserFavorites", in -> {
            Map<String, String> u = a.users.get(in.getOrDefault("UserID", ""));
            if (u == null || !"1".equals(u.get("login"))) throw new UpnpArea.Fault(802, "Not logged in");
            return out("Result", u.getOrDefault("favorites", ""));
        });
        t.put("PlayQueue#GetKeyMapping", in -> out("QueueContext", a.keyMapping));
        t.put("PlayQueue#SetKeyMapping", in -> {
            a.keyMapping = in.getOrDefault("QueueContext", "");
            return null;
        });
        t.put("PlayQueue#SetSpotifyPreset", in -> {
            int key = number(in, "KeyIndex");
            if (key < 1 || key > 20 || a.uri.isEmpty()) throw new UpnpArea.Fault(801, "Invalid index");
            String entry = "<Key" + key + "><Name>" + UpnpArea.esc(title(a.metadata)) + "</Name><Url>" + UpnpArea.esc(a.uri)
                    + "</Url><Source>Spotify</Source></Key" + key + ">";
            String map = a.keyMapping.replaceAll("(?s)<Key" + key + ">.*?</Key" + key + ">", "");
            a.keyMapping = map.replace("</KeyList>", entry + "</KeyList>");
            return null;
        });
    }

    /** The LastChange document of an evented service, with every variable it carries. */
    static String lastChange(UpnpArea a, String service) {
        StringBuilder sb = new StringBuilder("<Event xmlns=\"urn:schemas-");
        switch (service) {
            case "AVTransport":
                sb.append("upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
                vars(sb, "TransportState", a.transportState, "TransportStatus", "OK", "AVTransportURI", a.uri,
                        "AVTransportURIMetaData", a.metadata, "CurrentTrackURI", a.uri, "CurrentTrackMetaData", a.metadata,
                        "CurrentTrackDuration", time(duration(a)), "PlayMedium", a.playMedium, "TrackSource",
                        a.trackSource, "CurrentPlayMode", playMode(a.loopMode));
                break;
            case "RenderingControl":
                sb.append("upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">");
                sb.append("<Volume channel=\"Master\" val=\"").append(a.volume).append("\"/><Mute channel=\"Master\" val=\"")
                        .append(a.mute ? 1 : 0).append("\"/>");
                vars(sb, "Channel", a.channel, "TimeStamp", a.volumeStamp, "SlaveMask", a.slaveMask, "SlaveList",
                        HttpApiArea.slaveListJson(a.s));
                break;
            default:
                sb.append("wiimu-com:metadata-1-0/PlayQueue/\"><InstanceID val=\"0\">");
                vars(sb, "QueueName", a.currentQueue, "CurrentIndex", a.currentIndex, "LoopMode", a.loopMode,
                        "QueueChanged", a.lastChangedQueue, "TotalQueue", a.queues.size(), "QueueVersion",
                        a.queues.hashCode());
        }
        return sb.append("</InstanceID></Event>").toString();
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> out(Object... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return m;
    }

    private static void vars(StringBuilder sb, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append('<').append(pairs[i]).append(" val=\"").append(UpnpArea.esc(String.valueOf(pairs[i + 1]))).append("\"/>");
        }
    }

    private static int number(Map<String, String> in, String name) {
        try {
            return Integer.parseInt(in.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            throw new UpnpArea.Fault(402, "Invalid Args");
        }
    }

    private static String playMode(int loopMode) {
        return loopMode == 0 ? "REPEAT_ALL" : loopMode == 1 ? "REPEAT_ONE" : loopMode == 2 ? "SHUFFLE" : "NORMAL";
    }

    static long position(UpnpArea a) {
        long ms = a.positionMs + ("PLAYING".equals(a.transportState) ? System.currentTimeMillis() - a.playingSince : 0);
        long d = duration(a);
        return d > 0 ? Math.min(ms, d) : ms;
    }

    /** The track length from the metadata's res duration attribute, 0 when it has none. */
    static long duration(UpnpArea a) {
        Matcher m = Pattern.compile("duration=(?:\"|&quot;)([0-9:.]+)").matcher(a.metadata);
        return m.find() ? Math.max(0, parseTime(m.group(1))) : 0;
    }

    static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** "H:MM:SS[.fff]" in milliseconds, -1 when it is not such a time. */
    static long parseTime(String t) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?").matcher(t.trim());
        if (!m.matches()) return -1;
        long ms = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000;
        return m.group(4) == null ? ms : ms + Long.parseLong((m.group(4) + "00").substring(0, 3));
    }

    private static Map<String, String> step(UpnpArea a, int by) {
        int next = a.currentIndex + by;
        if (a.currentQueue.isEmpty() || next < 1 || next > tracks(a.queues.getOrDefault(a.currentQueue, "")).size()) {
            throw new UpnpArea.Fault(711, "Illegal seek target");
        }
        play(a, next);
        return null;
    }

    /** Plays track index (1-based) of the current queue. */
    private static void play(UpnpArea a, int index) {
        String q = a.queues.get(a.currentQueue);
        String track = tracks(q).get(index - 1);
        a.currentIndex = index;
        a.uri = unescape(tag(track, "URL"));
        a.metadata = unescape(tag(track, "Metadata"));
        a.playMedium = "SONGLIST-NETWORK";
        a.trackSource = tag(q, "SourceName");
        a.positionMs = 0;
        a.playingSince = System.currentTimeMillis();
        a.transportState = "PLAYING";
    }

    private static String queue(UpnpArea a, String name) {
        String q = a.queues.get(name);
        if (q == null) throw new UpnpArea.Fault(800, "No such queue");
        return q;
    }

    private static void save(UpnpArea a, String name, String context) {
        if (name.isEmpty()) throw new UpnpArea.Fault(402, "Invalid Args");
        a.queues.put(name, context);
        a.lastChangedQueue = name;
    }

    private static Map<String, String> append(UpnpArea a, String context, int from, int to) {
        String name = name(context);
        List<String> add = tracks(context);
        if (from < 1 || from > to || from > add.size()) throw new UpnpArea.Fault(801, "Invalid index");
        String q = a.queues.getOrDefault(name, context.replaceAll("(?s)<Tracks>.*</Tracks>", "<Tracks></Tracks>"));
        List<String> tracks = tracks(a.queues.containsKey(name) ? q : "");
        tracks.addAll(add.subList(from - 1, Math.min(to, add.size())));
        save(a, name, withTracks(q, tracks));
        return null;
    }

    private static String totalQueue(UpnpArea a) {
        StringBuilder sb = new StringBuilder("<PlayQueue><TotalQueue>" + a.queues.size() + "</TotalQueue><CurrentPlayList><Name>"
                + UpnpArea.esc(a.currentQueue) + "</Name></CurrentPlayList>");
        int i = 0;
        for (Map.Entry<String, String> e : a.queues.entrySet()) {
            i++;
            sb.append("<List").append(i).append("><Name>").append(UpnpArea.esc(e.getKey())).append("</Name><Source>")
                    .append(tag(e.getValue(), "SourceName")).append("</Source><SearchUrl>").append(tag(e.getValue(), "SearchUrl"))
                    .append("</SearchUrl><TrackNumber>").append(tracks(e.getValue()).size()).append("</TrackNumber><Quality>0")
                    .append("</Quality><UpdateTime>0</UpdateTime><LastPlayIndex>")
                    .append(e.getKey().equals(a.currentQueue) ? a.currentIndex : 0).append("</LastPlayIndex></List")
                    .append(i).append('>');
        }
        return sb.append("</PlayQueue>").toString();
    }

    private static String name(String context) {
        return unescape(tag(context, "ListName"));
    }

    static List<String> tracks(String context) {
        List<String> list = new ArrayList<>();
        Matcher m = TRACK.matcher(context);
        while (m.find()) list.add(m.group(2));
        return list;
    }

    /** The queue context with its tracks replaced (renumbered from 1) and its TrackNumber updated. */
    private static String withTracks(String context, List<String> tracks) {
        StringBuilder sb = new StringBuilder("<Tracks>");
        for (int i = 0; i < tracks.size(); i++) {
            sb.append("<Track").append(i + 1).append('>').append(tracks.get(i)).append("</Track").append(i + 1).append('>');
        }
        sb.append("</Tracks>");
        String c = context.contains("<Tracks>") ? context.replaceFirst("(?s)<Tracks>.*</Tracks>", Matcher.quoteReplacement(sb.toString()))
                : context.replace("</PlayList>", sb + "</PlayList>");
        return c.replaceFirst("<TrackNumber>\\d*</TrackNumber>", "<TrackNumber>" + tracks.size() + "</TrackNumber>");
    }

    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("(?s)<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String title(String metadata) {
        return unescape(tag(metadata.replaceAll("<dc:title>", "<title>").replaceAll("</dc:title>", "</title>"), "title"));
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
