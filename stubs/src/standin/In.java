// Stand-in for the game's server, for running and testing the client on this machine.
// In reads the payload of one client request field by field, in the client's encoding.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class In {
    final int opcode;
    private final byte[] data;
    private int pos;

    In(int opcode, byte[] payload) {
        this.opcode = opcode;
        this.data = payload;
    }

    /**
     * Reads one client frame: [u16 total length incl. these 2 bytes][s16 id][payload]
     * (MessageCodec.buildPacket / serializeMessage); the long form [u16 0][u32 total] is
     * accepted too. Returns null at the end of the stream.
     */
    static In read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int total = (first << 8 | in.readUnsignedByte()) - 2;
        if (total == -2) {
            total = in.readInt() - 6;
        }
        if (total < 2) {
            throw new IOException("bad frame length " + total);
        }
        int opcode = in.readShort();
        byte[] payload = new byte[total - 2];
        in.readFully(payload);
        return new In(opcode, payload);
    }

    /** The payload's length in bytes. */
    int length() {
        return data.length;
    }

    boolean more() {
        return pos < data.length;
    }

    int b() {
        return data[pos++];
    }

    int s16() {
        int v = (short) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    int s32() {
        return s16() << 16 | s16() & 0xFFFF;
    }

    String str() {
        int n = s16() & 0xFFFF;
        String s = new String(data, pos, n, StandardCharsets.UTF_8);
        pos += n;
        return s;
    }
}
