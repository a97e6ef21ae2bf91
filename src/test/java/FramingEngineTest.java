/*
 * Tests that packets written by MessageWriter come back unchanged and in order from MessageReader
 * into the Constants queue, and that sending over HTTP posts the same frame bytes and queues the
 * reply. Each test first calls link(), which resets the static connection fields in Buffers,
 * BaseCanvas and Constants and installs a fresh Constants as Buffers.connection. The @After method
 * clears those fields again, so state set by one test does not reach the next. The HTTP tests boot
 * the emulator first and are answered by an in-process com.sun HttpServer on an ephemeral loopback
 * port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/**
 * The framing both ways: MessageWriter writes MessageCodec frames, MessageReader reads them back
 * into Constants' queue (storeMessage), and the HTTP path posts and queues the same frames.
 */
public class FramingEngineTest {

    /** A connection as openSocket leaves it, without the socket. */
    private static Constants link() {
        // Every static that the reader and the sender consult is reset here, errorCode included,
        // because frame3338IsDroppedAndEndsTheLinkUntilHttpAnswered shows that its value changes
        // how the reader reacts.
        BaseCanvas.connection = new PacketHandler();
        Buffers.worker = null;
        Buffers.pendingBytes = null;
        Buffers.connected = true;
        Constants.errorCode = 0;
        // Returns the same object it stores in Buffers.connection, so a test can both poll it and
        // compare it with assertSame after the reader runs.
        return Buffers.connection = new Constants("localhost", "1", true);
    }

    /**
     * Serialises the packets back to back through one MessageWriter, giving the exact bytes a
     * socket would carry, which the tests then feed to MessageReader.
     */
    private static byte[] written(Packet... packets) {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MessageWriter out = new MessageWriter(wire);
        for (Packet p : packets) {
            out.write(p);
        }
        return wire.toByteArray();
    }

    /**
     * Runs even when a test fails, since every test here writes these shared statics.
     */
    @After
    public void unlink() {
        Buffers.connection = null;
        BaseCanvas.connection = null;
        Buffers.connected = false;
        Constants.errorCode = 0;
    }

    @Test(timeout = 10000)
    public void framesTheClientWritesAreReadBackOneByOne() throws Exception {
        Constants link = link();
        // The payload is a u16 length 5, the five bytes of hello, then one byte: 2 + 5 + 1 = 8
        // bytes.
        Packet chat = EngineHarness.packet(1801, EngineHarness.wire("hello", (byte) 3));
        // A negative opcode with an empty payload checks that a zero-length body still gets a
        // frame of its own.
        Packet bare = EngineHarness.packet(-7, new byte[0]);
        // The first frame is a 4-byte header plus the 8-byte payload, so the first 12 bytes of
        // wire must equal serializeMessage(chat).
        byte[] wire = written(chat, bare);
        // the HTTP body of a packet is the same frame
        assertArrayEquals(MessageCodec.serializeMessage(chat), Arrays.copyOf(wire, 4 + chat.payload.length));

        // run() is called directly rather than on a thread, so every frame in the stream is queued
        // by the time it returns.
        new MessageReader(new ByteArrayInputStream(wire)).run();
        Packet first = link.pollMessage();
        assertEquals(1801, first.opcode);
        assertArrayEquals(chat.payload, first.payload);
        Packet second = link.pollMessage();
        assertEquals(-7, second.opcode);
        assertEquals(0, second.payload.length);
        // Exactly two frames were queued; the end of the stream adds nothing.
        assertNull(link.pollMessage());
    }

    @Test(timeout = 10000)
    public void longFormFrameArrivingInPiecesIsReadWhole() throws Exception {
        Constants link = link();
        byte[] body = new byte[25000];
        for (int i = 0; i < body.length; ++i) {
            // Casting i * 31 to a byte gives a varied pattern, so a chunk placed at the wrong
            // offset would change the compared bytes.
            body[i] = (byte) (i * 31);
        }
        // u16 0, then the u32 length of the whole frame
        byte[] frame = EngineHarness.wire((short) 0, 8 + body.length, (short) -205, body);
        // The u32 length 8 + 25000 = 25008 covers the whole frame: 2 zero bytes, 4 length bytes
        // and 2 opcode bytes before the body.
        new MessageReader(new ByteArrayInputStream(frame) {
            // Each read hands out at most 1000 bytes, so the reader must keep reading until all
            // 25008 bytes have arrived instead of relying on one read.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        }).run();
        Packet p = link.pollMessage();
        assertEquals(-205, p.opcode);
        assertArrayEquals(body, p.payload);
    }

    @Test(timeout = 10000)
    public void frame3338IsDroppedAndEndsTheLinkUntilHttpAnswered() throws Exception {
        // Two frames in one stream: 3338 with a one-byte payload, then -3 carrying the string x.
        byte[] wire = written(EngineHarness.packet(3338, new byte[] {1}), EngineHarness.packet(-3, EngineHarness.wire("x")));
        link();
        // With errorCode 0, reading 3338 clears Buffers.connection and the connected flag; the
        // test checks only those two effects.
        new MessageReader(new ByteArrayInputStream(wire)).run();
        assertNull(Buffers.connection);
        assertFalse(Buffers.connected);

        // after an HTTP response (errorCode -1) it is only dropped
        Constants link = link();
        // -1 is the value a completed HTTP request leaves
        // (httpReplyIsQueuedAndAFailedRequestReplaysNothing checks it); here 3338 is skipped and
        // reading goes on, so only the -3 frame is queued.
        Constants.errorCode = -1;
        new MessageReader(new ByteArrayInputStream(wire)).run();
        assertSame(link, Buffers.connection);
        assertEquals(-3, link.pollMessage().opcode);
        assertNull(link.pollMessage());
    }

    @Test(timeout = 20000)
    public void httpReplyIsQueuedAndAFailedRequestReplaysNothing() throws Exception {
        EngineHarness.boot(); // Connector
        final Packet request = EngineHarness.packet(110, EngineHarness.wire("ping"));
        final byte[] reply = MessageCodec.serializeMessage(EngineHarness.packet(-3, EngineHarness.wire("pong")));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, which is read back to build httpHost.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] chunk = new byte[256];
                // Reads the request body until read stops returning a positive count, collecting
                // exactly the bytes the client posted.
                for (int n; (n = exchange.getRequestBody().read(chunk)) > 0;) {
                    received.write(chunk, 0, n);
                }
                // The response length is given up front as reply.length, one complete serialized
                // -3 frame.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream body = exchange.getResponseBody();
                body.write(reply);
                body.close();
            }
        });
        server.start();
        Constants link = link();
        // httpHost is host:port followed by a slash, with no scheme, pointing the client at this
        // server.
        Constants.httpHost = "127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertTrue(link.sendMessage(request)); // flag 0: over HTTP
        } finally {
            // Stopping the server in finally frees the port even if the assertion fails; the
            // second send below relies on it being stopped.
            server.stop(0);
        }
        // The posted body must match serializeMessage byte for byte, so HTTP and the socket carry
        // the same frame.
        assertArrayEquals(MessageCodec.serializeMessage(request), received.toByteArray());
        Packet pong = link.pollMessage();
        assertEquals(-3, pong.opcode);
        assertArrayEquals(EngineHarness.wire("pong"), pong.payload);
        // A successful reply sets errorCode to -1, the value that changes how the socket reader
        // treats 3338.
        assertEquals(-1, Constants.errorCode);

        // With the server gone, sendMessage returns false and queues nothing, so the earlier reply
        // is not delivered again.
        assertFalse(link.sendMessage(request)); // the server is gone
        assertNull(link.pollMessage());
    }

    @Test(timeout = 20000)
    public void gatewayPageIsFollowedByTheSameRequestOnANewConnection() throws Exception {
        EngineHarness.boot(); // Connector
        final Packet request = EngineHarness.packet(110, EngineHarness.wire("ping"));
        final byte[] reply = MessageCodec.serializeMessage(EngineHarness.packet(-3, EngineHarness.wire("pong")));
        final List<String> bodies = new ArrayList<String>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                for (int n; (n = exchange.getRequestBody().read(chunk)) > 0;) {
                    body.write(chunk, 0, n);
                }
                // Each request body is recorded as a string, so the list can be compared with
                // equals below.
                bodies.add(Arrays.toString(body.toByteArray()));
                // the gateway's own page first, then the game server's reply
                byte[] out = bodies.size() == 1 ? "<wml/>".getBytes("UTF-8") : reply;
                // Only the first reply carries the WML content type that marks the gateway's own
                // page; the second is sent without it and holds the -3 frame.
                if (bodies.size() == 1) {
                    exchange.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml");
                }
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
        gateway.start();
        // the gateway's fixed address is reached through the proxy setting, as run.sh sets it
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the gateway's ephemeral port, so every HTTP request, whatever its
        // host, arrives at this local server.
        System.setProperty("http.proxyPort", "" + gateway.getAddress().getPort());
        Constants link = link();
        Constants.useWapGateway = true;
        // With useWapGateway set, httpHost names a host that is reached only through the proxy
        // settings above.
        Constants.httpHost = "gw.game.example";
        try {
            assertTrue(link.sendMessage(request));
        } finally {
            gateway.stop(0);
            // The gateway flag and the proxy properties are JVM-wide, so they are restored in
            // finally for the tests that use direct HTTP.
            Constants.useWapGateway = false;
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        String sent = Arrays.toString(MessageCodec.serializeMessage(request));
        // Two identical bodies show that after the WML page the client posted the same request
        // again, and the second reply's -3 frame was queued.
        assertEquals(Arrays.asList(sent, sent), bodies);
        assertEquals(-3, link.pollMessage().opcode);
    }
}
