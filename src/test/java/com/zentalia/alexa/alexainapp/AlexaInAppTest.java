/*
 * These tests exercise AlexaInAppPresenter in two ways. In push-to-talk, start and stop stream
 * audio from Robolectric's AudioRecord shadow to the speaker's voice port and report progress to
 * an IAlexaInApp listener. In the state client, initClient and clientExit read framed Alexa-state
 * messages. Mic supplies the audio: first the fed PCM, then paced silence. Events records every
 * callback as a string in arrival order, which lets tests assert on sequences. Each test uses its
 * own loopback address, and some play the speaker side themselves with a ServerSocket, sending
 * frames built by frame().
 */
package com.zentalia.alexa.alexainapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.zentalia.alexa.alexainapp.model.AlexaStatusMessage;
import com.zentalia.alexa.alexainapp.presenter.AlexaInAppPresenter;
import com.zentalia.alexa.alexainapp.presenter.IAlexaInApp;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;
import standin.speaker.VoiceArea;

/** Push-to-talk to the speaker's voice port and the speaker's Alexa state, against the stand-in speaker. */
@RunWith(RobolectricTestRunner.class)
public class AlexaInAppTest {
    /**
     * JUnit creates a new instance for each test, so recorded events never carry over between
     * tests.
     */
    private final Events events = new Events();

    /** The microphone as Robolectric's AudioRecord shadow reads it: fed audio first, then silence at 16 kHz. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final ByteBuffer fed;

        Mic(byte[] pcm) {
            fed = ByteBuffer.wrap(pcm);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // The read is guarded with fed as its lock.
            synchronized (fed) {
                if (fed.hasRemaining()) {
                    int n = Math.min(size, fed.remaining());
                    fed.get(data, offset, n);
                    return n;
                }
            }
            // An interrupt only cuts the pause short; silence is still returned.
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            int n = Math.min(size, 640);
            Arrays.fill(data, offset, offset + n, (byte) 0);
            return n;
        }
    }

    static class Events implements IAlexaInApp {
        /**
         * Presenter threads append to this list while the test thread polls it in await, hence the
         * copy-on-write list.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override public void updateVolume(int volume) { list.add("volume:" + volume); }
        @Override public void updateTransmitStatus(String status) { list.add("status:" + status); }
        @Override public void recordStarted() { list.add("started"); }
        @Override public void recordFinished() { list.add("finished"); }
        @Override public void onFail(Exception e) { list.add("fail:" + e.getMessage()); }
        @Override public void updateAlexaStatus(AlexaStatusMessage m) {
            list.add("alexa:" + m.getAlexaStatus() + ":" + m.getUuid());
        }

        /**
         * Keeps only the Alexa-state entries, in arrival order.
         */
        List<String> alexa() {
            List<String> r = new ArrayList<>();
            for (String e : list) if (e.startsWith("alexa:")) r.add(e);
            return r;
        }
    }

    @Before
    public void setUp() {
        // By default the microphone yields only silence; tests that need audio install their own
        // Mic.
        ShadowAudioRecord.setSource(new Mic(new byte[0]));
    }

    @After
    public void tearDown() {
        AppHarness.reset();
        // Clearing the source stops this test's Mic from feeding the next test's recorder.
        ShadowAudioRecord.clearSource();
    }

    private static StandInSpeaker speaker(String ip) {
        String uuid = "0123456789abcdef0123456789ab" + ip.substring(8).replace(".", "");
        return AppHarness.start(Speakers.create(ip, uuid, "Piano"));
    }

    private static void await(String what, BooleanSupplier condition) {
        // Each wait gives up after 5000 ms.
        AppHarness.waitUntil(what, 5000, condition);
    }

    /** 0.5 s of a 440 Hz tone, 16 kHz mono 16-bit little-endian PCM. */
    private static byte[] tone() {
        // 8000 samples of 2 bytes fill the 16000-byte buffer; at 16 kHz that is 0.5 s. The
        // amplitude of 8000 stays within the 16-bit range.
        ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i + 1) / 16000.0)));
        return b.array();
    }

    @Test
    public void pushToTalkStreamsMicrophoneAudioBetweenMarkers() throws Exception {
        StandInSpeaker s = speaker("127.0.0.21");
        VoiceArea voice = VoiceArea.of(s);
        byte[] pcm = tone();
        ShadowAudioRecord.setSource(new Mic(pcm));

        AlexaInAppPresenter presenter = new AlexaInAppPresenter(s.ip, events);
        presenter.start();
        // The raw stream must hold the START marker plus the whole tone before the speaker's state
        // is checked.
        await("the tone at the speaker", () -> voice.sessions.size() == 1
                && voice.sessions.get(0).raw().length >= VoiceArea.START.length() + pcm.length);
        assertEquals(VoiceArea.LISTENING, voice.alexaState());
        presenter.stop();
        await("end of stream", () -> voice.sessions.get(0).audio() != null && events.list.contains("finished"));

        byte[] audio = voice.sessions.get(0).audio();
        // The decoded audio starts with exactly the tone, and every byte after it is the Mic's
        // silence.
        assertArrayEquals(pcm, Arrays.copyOf(audio, pcm.length));
        for (int i = pcm.length; i < audio.length; i++) assertEquals("silence after the tone", 0, audio[i]);
        assertEquals(VoiceArea.IDLE, voice.alexaState());
        List<String> e = events.list;
        // Expected order: FREE first, then started, at least one nonzero level while recording,
        // and volume:0 as the event just before finished.
        assertEquals("status:FREE", e.get(0));
        assertTrue(e.indexOf("started") > 0);
        assertTrue(e.stream().anyMatch(x -> x.startsWith("volume:") && !x.equals("volume:0")));
        assertEquals("volume:0", e.get(e.indexOf("finished") - 1));
    }

    @Test
    public void recorderIsReleasedWhenRecordingEnds() {
        StandInSpeaker s = speaker("127.0.0.26");
        AtomicReference<AudioRecord> record = new AtomicReference<>();
        Mic mic = new Mic(new byte[0]);
        // The provider captures the AudioRecord the presenter creates, so its state can be checked
        // after stop.
        ShadowAudioRecord.setSourceProvider(r -> {
            record.set(r);
            return mic;
        });
        AlexaInAppPresenter presenter = new AlexaInAppPresenter(s.ip, events);
        presenter.start();
        await("recording", () -> record.get() != null);
        presenter.stop();
        // A released recorder reports STATE_UNINITIALIZED.
        await("recorder released", () -> record.get().getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    @Test
    public void busySpeakerGetsNoAudio() throws Exception {
        StandInSpeaker s = speaker("127.0.0.22");
        VoiceArea voice = VoiceArea.of(s);
        // With the speaker already TALKING, start must back off.
        voice.setAlexaState(VoiceArea.TALKING);

        AlexaInAppPresenter presenter = new AlexaInAppPresenter(s.ip, events);
        presenter.start();
        await("BUSY", () -> events.list.contains("status:BUSY"));
        presenter.stop();
        // The pause gives the presenter time to send anything it would. Afterwards there must be
        // one closed, empty session and a BUSY event with no started or finished.
        Thread.sleep(200);
        assertEquals(1, voice.sessions.size());
        assertTrue(voice.sessions.get(0).closed);
        assertEquals(0, voice.sessions.get(0).raw().length);
        assertEquals(List.of("status:BUSY"), events.list);
    }

    @Test
    public void startAfterUnreachableSpeakerConnectsAgain() throws Exception {
        // No speaker exists at this address yet, so the first start reports nothing at all.
        AlexaInAppPresenter presenter = new AlexaInAppPresenter("127.0.0.23", events);
        presenter.start();
        Thread.sleep(300);
        assertTrue(events.list.isEmpty());

        VoiceArea voice = VoiceArea.of(speaker("127.0.0.23"));
        // The second start, once the speaker exists, must connect instead of staying in the failed
        // state.
        presenter.start();
        await("FREE", () -> events.list.contains("status:FREE"));
        presenter.stop();
        await("end of stream", () -> voice.sessions.get(0).audio() != null);
    }

    @Test
    public void alexaStateFramesReachListenerUntilClientExit() throws Exception {
        StandInSpeaker s = speaker("127.0.0.24");
        VoiceArea voice = VoiceArea.of(s);
        // The constructor gets a null listener; state events go to the listener given to
        // initClient.
        AlexaInAppPresenter presenter = new AlexaInAppPresenter(s.ip, null);
        presenter.initClient("Piano", s.ip, VoiceArea.STATE_PORT, events);
        // The first frame carries the speaker's idle state, and the name passed to initClient is
        // what getUuid returns.
        await("first state", () -> events.alexa().size() == 1);

        List<String> expected = new ArrayList<>(List.of("alexa:AXX+VIS+IDL:Piano"));
        for (String state : new String[]{VoiceArea.LISTENING, VoiceArea.THINKING, VoiceArea.TALKING, VoiceArea.IDLE}) {
            voice.setAlexaState(state);
            expected.add("alexa:" + state + ":Piano");
            await(state, () -> events.alexa().size() == expected.size());
        }
        assertEquals(expected, events.alexa());

        // After clientExit, later state changes must not reach the listener.
        presenter.clientExit();
        Thread.sleep(100);
        voice.setAlexaState(VoiceArea.LISTENING);
        Thread.sleep(300);
        assertEquals(expected, events.alexa());
    }

    private static byte[] frame(int dataLen, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        // The 20-byte header is little-endian: total length (header plus payload), dataLen, a zero
        // int and a zero long, followed by the payload.
        return ByteBuffer.allocate(20 + p.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(20 + p.length).putInt(dataLen).putInt(0).putLong(0).put(p).array();
    }

    @Test
    public void stateClientSkipsBadFrames() throws Exception {
        AlexaInAppPresenter presenter = new AlexaInAppPresenter(null, null);
        try (ServerSocket ss = new ServerSocket()) {
            ss.bind(new InetSocketAddress("127.0.0.25", 18111));
            ss.setSoTimeout(4000);
            presenter.initClient("Piano", "127.0.0.25", 18111, events);
            try (Socket c = ss.accept()) {
                c.setTcpNoDelay(true);
                OutputStream out = c.getOutputStream();
                // Only the last frame may come through. The first declares dataLen 237 for an
                // 11-byte payload, the second names an unknown state, and the third is not a state
                // at all. The 400 ms gaps send each frame separately.
                for (byte[] f : new byte[][]{frame(237, "AXX+VIS+LSN"), frame(11, "AXX+VIS+XYZ"),
                        frame(5, "hello"), frame(11, "AXX+VIS+THK")}) {
                    out.write(f);
                    out.flush();
                    Thread.sleep(400);
                }
                await("THK", () -> !events.alexa().isEmpty());
                assertEquals(List.of("alexa:AXX+VIS+THK:Piano"), events.alexa());
            }
        } finally {
            presenter.clientExit();
        }
    }

    @Test
    public void stateClientRetriesRefusedConnectAndClosesItAtExit() throws Exception {
        AlexaInAppPresenter presenter = new AlexaInAppPresenter(null, null);
        // Nothing listens yet, so the first connect is refused; accept succeeding after 200 ms
        // shows the client retried.
        presenter.initClient("Piano", "127.0.0.27", 18111, events);
        Thread.sleep(200);
        try (ServerSocket ss = new ServerSocket()) {
            ss.bind(new InetSocketAddress("127.0.0.27", 18111));
            ss.setSoTimeout(4000);
            try (Socket c = ss.accept()) {
                c.getOutputStream().write(frame(11, "AXX+VIS+IDL"));
                await("state after the retry", () -> !events.alexa().isEmpty());
                presenter.clientExit();
                c.setSoTimeout(2000);
                // Reading -1 shows clientExit closed the connection.
                assertEquals(-1, c.getInputStream().read());
            }
        } finally {
            presenter.clientExit();
        }
    }

    @Test
    public void stateClientStopsWhenTheSpeakerResetsTheConnection() throws Exception {
        AlexaInAppPresenter presenter = new AlexaInAppPresenter(null, null);
        try (ServerSocket ss = new ServerSocket()) {
            ss.bind(new InetSocketAddress("127.0.0.28", 18111));
            ss.setSoTimeout(4000);
            presenter.initClient("Piano", "127.0.0.28", 18111, events);
            Socket c = ss.accept();
            c.getOutputStream().write(frame(11, "AXX+VIS+IDL"));
            await("state", () -> !events.alexa().isEmpty());
            // Linger 0 makes close send a reset instead of a normal shutdown.
            c.setSoLinger(true, 0);
            c.close();
            // The client loop has ended once no thread of class ConnectThread is left.
            await("client loop ended", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getSimpleName().equals("ConnectThread")));
        } finally {
            presenter.clientExit();
        }
    }
}
