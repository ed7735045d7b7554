/*
 * Part of the stand-in speaker (see StandInSpeaker): the Alexa in-app voice side. The voice port (TCP 18100, as the
 * SDK has it) answers FREE, BUSY or NO MEMORY from the speaker's state and keeps what the phone streams; the Alexa
 * state port (setting standin.speaker.alexaStatePort, as the SDK lets the caller choose it) sends the speaker's Alexa
 * state as frames (20-byte header of little-endian ints: total length, payload length, sub-command, 8 reserved bytes;
 * then the payload, e.g. AXX+VIS+IDL) to every client when it changes, and the current one when a client connects.
 */
package standin.speaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceArea {
    public static final int VOICE_PORT = 18100;
    public static final int STATE_PORT = Integer.getInteger("standin.speaker.alexaStatePort", 18101);
    public static final String START = "seq=ALEXA&";
    public static final String END = "seq=END&";
    public static final String IDLE = "AXX+VIS+IDL", LISTENING = "AXX+VIS+LSN", THINKING = "AXX+VIS+THK",
            TALKING = "AXX+VIS+TTS";

    private static final Map<StandInSpeaker, VoiceArea> AREAS = new ConcurrentHashMap<>();

    /** One connection to the voice port: every byte the phone sent on it. */
    public static class Session {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public volatile boolean closed;

        public synchronized byte[] raw() {
            return bytes.toByteArray();
        }

        synchronized void add(byte[] b, int n) {
            bytes.write(b, 0, n);
        }

        /** The audio between the start and the end marker, or null while the stream is not framed so. */
        public byte[] audio() {
            byte[] r = raw();
            String s = new String(r, StandardCharsets.ISO_8859_1);
            if (!closed || !s.startsWith(START) || !s.endsWith(END) || r.length < START.length() + END.length()) {
                return null;
            }
            return Arrays.copyOfRange(r, START.length(), r.length - END.length());
        }
    }

    /** Sessions in order of connection, refused ones included (they stay empty). */
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Memory left for audio; below one second of 16 kHz 16-bit audio the voice port answers NO MEMORY. */
    private volatile int freeMemory = 16 << 20;
    private volatile String alexaState = IDLE;
    private final List<Socket> stateClients = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();

    static void install(StandInSpeaker s) {
        VoiceArea a = new VoiceArea();
        try {
            a.listen(s.ip, VOICE_PORT, a::voice);
            a.listen(s.ip, STATE_PORT, a::stateClient);
        } catch (IOException e) {
            System.err.println("stand-in voice ports on " + s.ip + ": " + e);
        }
        AREAS.put(s, a);
        s.onStop(() -> {
            AREAS.remove(s);
            for (ServerSocket ss : a.servers) close(ss);
            for (Socket c : a.stateClients) close(c);
        });
    }

    public static VoiceArea of(StandInSpeaker s) {
        return AREAS.get(s);
    }

    public String alexaState() {
        return alexaState;
    }

    /** Changes the Alexa state and tells every state client. */
    public synchronized void setAlexaState(String state) {
        if (state.equals(alexaState)) return;
        alexaState = state;
        for (Socket c : stateClients) send(c, state);
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private void listen(String ip, int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(ip, port));
        servers.add(ss);
        StandInSpeaker.daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    StandInSpeaker.daemon(() -> {
                        try {
                            h.handle(c);
                        } catch (IOException ignored) {
                        }
                    }, "voice-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "voice-" + port).start();
    }

    private void voice(Socket c) throws IOException {
        Session session = new Session();
        sessions.add(session);
        try (Socket sock = c) {
            String answer;
            synchronized (this) {
                answer = freeMemory < 32000 ? "NO MEMORY" : IDLE.equals(alexaState) ? "FREE" : "BUSY";
                if (answer.equals("FREE")) setAlexaState(LISTENING);
            }
            OutputStream out = sock.getOutputStream();
            out.write(answer.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!answer.equals("FREE")) return;
            InputStream in = sock.getInputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                session.add(b, n);
                freeMemory -= n;
            }
        } finally {
            session.closed = true;
            if (LISTENING.equals(alexaState)) setAlexaState(IDLE);
        }
    }

    private void stateClient(Socket c) throws IOException {
        c.setTcpNoDelay(true);
        synchronized (this) {
            stateClients.add(c);
            send(c, alexaState);
        }
        InputStream in = c.getInputStream();
        while (in.read() >= 0) {
            // the client sends nothing; wait for it to leave
        }
        stateClients.remove(c);
        close(c);
    }

    private void send(Socket c, String state) {
        byte[] payload = state.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(20 + payload.length).putInt(payload.length).putInt(0).putLong(0).put(payload);
        try {
            c.getOutputStream().write(frame.array());
            c.getOutputStream().flush();
        } catch (IOException e) {
            stateClients.remove(c);
            close(c);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
