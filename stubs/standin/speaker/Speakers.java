/*
 * Part of the stand-in speaker (see StandInSpeaker): builds a speaker with every area's part installed.
 * Each area adds one line here.
 */
package standin.speaker;

public final class Speakers {
    private Speakers() {
    }

    public static StandInSpeaker create(String ip, String uuid, String name) {
        StandInSpeaker s = new StandInSpeaker(ip, uuid, name);
        AlexaArea.install(s);
        HttpApiArea.install(s);
        VoiceArea.install(s);
        UpnpArea.install(s);
        BonjourArea.install(s);
        FirmwareArea.install(s);
        SoftApArea.install(s);
        OnlineArea.install(s);
        return s;
    }
}
