// Stand-in for the game's server, for running and testing the client on this machine.
// Layouts holds the client's record layouts (pack /15 record 3, GameState3.recordLayouts), read from
// the client's own resource on the class path, so that the records the stand-in writes with
// Out.rec are the ones BaseCanvas.readIntArray reads: one code per field, 0 a string, 1/2/4 a
// signed int of that many bytes, any other code a field that is not on the wire.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Layouts {
    private static byte[][] rows;

    /** Layout n; the pack is read on first use. */
    static synchronized byte[] row(int n) {
        if (rows == null) {
            rows = load();
        }
        return rows[n];
    }

    /**
     * The pack (BaseCanvas.openPack): u16 groups, the groups' first records, u16 records, a u32
     * length per record, then the bodies; record 3 is the array u8 4, u16 rows, per row u16 m + m
     * codes (BaseCanvas.deserialize).
     */
    private static byte[][] load() {
        try (InputStream s = Layouts.class.getResourceAsStream("/15")) {
            if (s == null) {
                throw new IllegalStateException("the client's /15 is not on the class path");
            }
            DataInputStream in = new DataInputStream(s);
            in.skipBytes(in.readUnsignedShort() * 2);
            int[] lengths = new int[in.readUnsignedShort()];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = in.readInt();
            }
            in.skipBytes(lengths[0] + lengths[1] + lengths[2]);
            in.readUnsignedByte();
            byte[][] table = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[in.readUnsignedShort()];
                in.readFully(table[i]);
            }
            return table;
        } catch (IOException e) {
            throw new IllegalStateException("reading /15: " + e);
        }
    }
}
