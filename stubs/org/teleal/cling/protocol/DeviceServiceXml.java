/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see README.md): the bundled service
 * descriptions (SCPD) the patched library binds instead of fetching them (UpdateRemoteDescriptors). They declare
 * every action and argument the support callbacks send or read (none on ConnectionManager and QPlay); the stand-in
 * speaker serves the same documents.
 */
package org.teleal.cling.protocol;

import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceServiceXml {

    public static String getAVTransportXML() {
        return scpd(true,
                "SetAVTransportURI(InstanceID,CurrentURI,CurrentURIMetaData)",
                "GetMediaInfo(InstanceID>NrTracks,MediaDuration,CurrentURI,CurrentURIMetaData,NextURI,NextURIMetaData,"
                        + "PlayMedium,RecordMedium,WriteStatus,TrackSource)",
                "GetTransportInfo(InstanceID>CurrentTransportState,CurrentTransportStatus,CurrentSpeed)",
                "GetPositionInfo(InstanceID>Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount,AbsCount)",
                "GetTransportSettings(InstanceID>PlayMode,RecQualityMode)",
                "Stop(InstanceID)", "Play(InstanceID,Speed)", "Pause(InstanceID)", "Seek(InstanceID,Unit,Target)",
                "Next(InstanceID)", "Previous(InstanceID)",
                "GetInfoEx(InstanceID>CurrentTransportState,CurrentTransportStatus,CurrentSpeed,Track,TrackDuration,"
                        + "TrackMetaData,TrackURI,RelTime,AbsTime,LoopMode,PlayType,CurrentVolume,CurrentChannel,SlaveFlag,"
                        + "MasterUUID,SlaveList,PlayMedium,TrackSource,InternetAccess,VerUpdateFlag,VerUpdateStatus,"
                        + "BatteryFlag,BatteryPercent,TimeStamp,SubNum)",
                "SetPDADeviceInfo(InstanceID,ClientUUID,Endpoint,CertificatePem,PrivateKey,Authorization)",
                "GetPDADeviceInfo(InstanceID>ClientUUID,Endpoint,Authorization)");
    }

    public static String getRenderingControlXML() {
        return scpd(true,
                "GetVolume(InstanceID,Channel>CurrentVolume)", "SetVolume(InstanceID,Channel,DesiredVolume)",
                "GetMute(InstanceID,Channel>CurrentMute)", "SetMute(InstanceID,Channel,DesiredMute)",
                "GetChannel(InstanceID>CurrentChannel)", "SetChannel(InstanceID,DesiredChannel)",
                "GetControlDeviceInfo(InstanceID,DeviceUDN>MultiType,SlaveMask,CurrentVolume,CurrentMute,CurrentChannel,"
                        + "SlaveList,Status)",
                "MultiPlaySlaveMask(InstanceID,SlaveMask)",
                "GetAlarmQueue(InstanceID,QueueID>AlarmContext)", "SetAlarmQueue(InstanceID,AlarmContext)",
                "DeleteAlarmQueue(InstanceID,QueueID)");
    }

    public static String getConnectionManagerXML() {
        return scpd(false);
    }

    public static String getPlayQueueXML() {
        return scpd(true,
                "BrowseQueue(QueueName>QueueContext)", "BrowseQueueUSBDisk(>QueueContext)",
                "CreateQueue(QueueContext)", "DeleteQueue(QueueName)", "ReplaceQueue(QueueContext)",
                "BackUpQueue(QueueContext)", "AppendTracksInQueue(QueueContext)",
                "AppendTracksInQueueEx(QueueContext,StartIndex,EndIndex)",
                "RemoveTracksInQueue(QueueName,StartIndex,EndIndex)", "PlayQueueWithIndex(QueueName,Index)",
                "GetQueueIndex(>QueueName,CurrentIndex)", "GetQueueLoopMode(>LoopMode)", "SetQueueLoopMode(LoopMode)",
                "SetQueueRecord(QueueContext,DataService,DataFile)", "SetSongsRecord(QueueContext,DataService,DataFile)",
                "SearchQueueOnline(QueueName,Condition,Count>QueueContext)",
                "GetQueueOnline(QueueName,Category,Type,Index,PlayList>QueueContext)",
                "GetUserInfo(UserID>Result)", "GetUserLogin(UserID,Password,Type,Code,Token>Result)",
                "GetUserLogout(UserID>Result)", "GetUserFavorites(UserID,Type,Token>Result)",
                "UserRegister(UserName,Password,Email>Result)",
                "GetKeyMapping(>QueueContext)", "SetKeyMapping(QueueContext)", "SetSpotifyPreset(KeyIndex)");
    }

    public static String getQPlayXML() {
        return scpd(false);
    }

    /**
     * One action per entry, "Name(in1,in2>out1,out2)"; each argument's related state variable carries its name;
     * evented services get LastChange. No one reads the data types of a speaker's state variables, so all are
     * declared strings.
     */
    private static String scpd(boolean evented, String... actions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><actionList>");
        Set<String> vars = new LinkedHashSet<>();
        for (String a : actions) {
            int open = a.indexOf('(');
            String[] io = a.substring(open + 1, a.length() - 1).split(">", -1);
            sb.append("<action><name>").append(a, 0, open).append("</name><argumentList>");
            for (int d = 0; d < io.length; d++) {
                for (String arg : io[d].split(",")) {
                    if (arg.isEmpty()) continue;
                    vars.add(arg);
                    sb.append("<argument><name>").append(arg).append("</name><direction>").append(d == 0 ? "in" : "out")
                            .append("</direction><relatedStateVariable>").append(arg)
                            .append("</relatedStateVariable></argument>");
                }
            }
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        if (evented) {
            sb.append("<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>");
        }
        for (String v : vars) {
            sb.append("<stateVariable sendEvents=\"no\"><name>").append(v)
                    .append("</name><dataType>string</dataType></stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }
}
