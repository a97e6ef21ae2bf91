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
import java.util.Arrays;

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
        BaseCanvas.connection = new PacketHandler();
        Buffers.worker = null;
        Buffers.pendingBytes = null;
        Buffers.connected = true;
        Constants.errorCode = 0;
        return Buffers.connection = new Constants("localhost", "1", true);
    }

    private static byte[] written(Packet... packets) {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MessageWriter out = new MessageWriter(wire);
        for (Packet p : packets) {
            out.write(p);
        }
        return wire.toByteArray();
    }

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
        Packet chat = EngineHarness.packet(1801, EngineHarness.wire("hello", (byte) 3));
        Packet bare = EngineHarness.packet(-7, new byte[0]);
        byte[] wire = written(chat, bare);
        // the HTTP body of a packet is the same frame
        assertArrayEquals(MessageCodec.serializeMessage(chat), Arrays.copyOf(wire, 4 + chat.payload.length));

        new MessageReader(new ByteArrayInputStream(wire)).run();
        Packet first = link.pollMessage();
        assertEquals(1801, first.opcode);
        assertArrayEquals(chat.payload, first.payload);
        Packet second = link.pollMessage();
        assertEquals(-7, second.opcode);
        assertEquals(0, second.payload.length);
        assertNull(link.pollMessage());
    }

    @Test(timeout = 10000)
    public void longFormFrameArrivingInPiecesIsReadWhole() throws Exception {
        Constants link = link();
        byte[] body = new byte[25000];
        for (int i = 0; i < body.length; ++i) {
            body[i] = (byte) (i * 31);
        }
        // u16 0, then the u32 length of the whole frame
        byte[] frame = EngineHarness.wire((short) 0, 8 + body.length, (short) -205, body);
        new MessageReader(new ByteArrayInputStream(frame) {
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
        byte[] wire = written(EngineHarness.packet(3338, new byte[] {1}), EngineHarness.packet(-3, EngineHarness.wire("x")));
        link();
        new MessageReader(new ByteArrayInputStream(wire)).run();
        assertNull(Buffers.connection);
        assertFalse(Buffers.connected);

        // after an HTTP response (errorCode -1) it is only dropped
        Constants link = link();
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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] chunk = new byte[256];
                for (int n; (n = exchange.getRequestBody().read(chunk)) > 0;) {
                    received.write(chunk, 0, n);
                }
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream body = exchange.getResponseBody();
                body.write(reply);
                body.close();
            }
        });
        server.start();
        Constants link = link();
        Constants.httpHost = "127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertTrue(link.sendMessage(request)); // flag 0: over HTTP
        } finally {
            server.stop(0);
        }
        assertArrayEquals(MessageCodec.serializeMessage(request), received.toByteArray());
        Packet pong = link.pollMessage();
        assertEquals(-3, pong.opcode);
        assertArrayEquals(EngineHarness.wire("pong"), pong.payload);
        assertEquals(-1, Constants.errorCode);

        assertFalse(link.sendMessage(request)); // the server is gone
        assertNull(link.pollMessage());
    }
}
