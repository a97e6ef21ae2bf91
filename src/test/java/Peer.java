import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

/**
 * Another user beside the client under test: a one-key account (5020 to the stand-in's gateway)
 * and a role of its own in the world (111, 103, 104) over its own socket, sending and reading the
 * frames that user's client would, in the client's framing.
 */
final class Peer implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;
    final int id;

    Peer(String name, int career) throws Exception {
        URL gateway = new URL("http://127.0.0.1:" + LoginTest.server.httpPort() + "/");
        // A direct connection keeps a system proxy from intercepting the local gateway.
        HttpURLConnection http = (HttpURLConnection) gateway.openConnection(Proxy.NO_PROXY);
        http.setDoOutput(true);
        http.getOutputStream().write(frame(5020, EngineHarness.wire((byte) 1, "", 0, "")));
        DataInputStream reply = new DataInputStream(http.getInputStream());
        // The first five bytes and the first string of the reply come before the token.
        reply.skipBytes(5);
        reply.readUTF();
        String token = reply.readUTF();
        socket = new Socket("127.0.0.1", LoginTest.server.gamePort());
        // A missing reply fails the read after 10 s instead of hanging the test.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        send(111, token, "", (byte) 0, "1.0.0");
        send(103, name, (byte) 0, (byte) career, (byte) 0, (byte) 0);
        DataInputStream roles = expect(103);
        roles.skipBytes(1);
        roles.readUTF();
        roles.skipBytes(2);
        id = roles.readInt();
        // The role id is sent as a short, so values above 32767 would wrap.
        send(104, (short) id, (short) 0, (short) 0);
        expect(104);
    }

    void send(int op, Object... fields) throws IOException {
        socket.getOutputStream().write(frame(op, EngineHarness.wire(fields)));
    }

    DataInputStream expectAfter(int op, int reply, Object... fields) throws IOException {
        send(op, fields);
        return expect(reply);
    }

    /** The payload of the next frame -op; the frames before it are dropped. */
    DataInputStream expect(int op) throws IOException {
        while (true) {
            // The length covers the 4-byte header of length and id. Replies carry the negated op.
            byte[] payload = new byte[in.readUnsignedShort() - 4];
            int id = in.readShort();
            // Frames with other ids are still read in full, so the stream stays aligned on frame
            // boundaries.
            in.readFully(payload);
            if (id == -op) {
                return new DataInputStream(new ByteArrayInputStream(payload));
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private static byte[] frame(int op, byte[] payload) throws IOException {
        // The frame is a short length that includes the 4 header bytes, then a short op, then the
        // payload.
        return EngineHarness.wire((short) (4 + payload.length), (short) op, payload);
    }
}
