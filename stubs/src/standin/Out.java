// Stand-in for the game's server, for running and testing the client on this machine.
// Out builds one payload in the client's encoding (big-endian; str = u16 length + UTF-8 bytes;
// blob = u32 length + bytes) and wraps it in a frame.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Out b(int v) {
        bytes.write(v);
        return this;
    }

    Out s16(int v) {
        return b(v >> 8).b(v);
    }

    Out s32(int v) {
        return s16(v >> 16).s16(v);
    }

    Out raw(byte[] data) {
        bytes.write(data, 0, data.length);
        return this;
    }

    Out str(String s) {
        byte[] body = s.getBytes(StandardCharsets.UTF_8);
        return s16(body.length).raw(body);
    }

    Out blob(byte[] data) {
        return s32(data.length).raw(data);
    }

    /**
     * One record by layout n (Layouts): a value per field of the row, in order, each written in
     * its field's wire form (String for code 0, a number for 1/2/4); the values of the fields
     * that are not on the wire are left out.
     */
    Out rec(int n, Object... values) {
        byte[] codes = Layouts.row(n);
        if (values.length != codes.length) {
            throw new IllegalArgumentException("layout " + n + " has " + codes.length + " fields, not " + values.length);
        }
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 0) {
                str((String) values[i]);
            } else if (codes[i] == 1) {
                b((Integer) values[i]);
            } else if (codes[i] == 2) {
                s16((Integer) values[i]);
            } else if (codes[i] == 4) {
                s32((Integer) values[i]);
            }
        }
        return this;
    }

    byte[] bytes() {
        return bytes.toByteArray();
    }

    /**
     * The frame of a server packet: [u16 total length incl. these 2 bytes][s16 -id][payload],
     * or the long form [u16 0][u32 total length incl. 6 header bytes][s16 -id][payload] when
     * the total does not fit 16 bits (MessageReader.readPacket, Constants.sendHttpRequest).
     */
    byte[] frame(int id) {
        byte[] payload = bytes();
        Out f = new Out();
        int total = 4 + payload.length;
        if (total <= 0xFFFF) {
            f.s16(total);
        } else {
            f.s16(0).s32(total + 4);
        }
        return f.s16(-id).raw(payload).bytes();
    }
}
