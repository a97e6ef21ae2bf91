// Stand-in for the game's server, for running and testing the client on this machine.
// ResourceRecords holds the resource records the client downloads with 202 (sprites by kind and
// id, the arrays of kind 7), answers each 202 with the records asked for, and lists in -800 the
// records an account has not been sent yet, which the client's state 63 downloads. The records
// go out compressed with java.util.zip.Deflater, as the client inflates every -202 body.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.Deflater;

final class ResourceRecords {
    /** Record bodies by kind * 65536 + id, uncompressed. */
    private static final Map<Integer, byte[]> RECORDS = new TreeMap<Integer, byte[]>();
    /** Per account name, the keys of the records sent to it. */
    private static final Map<String, Set<Integer>> SENT = new TreeMap<String, Set<Integer>>();

    static {
        // kind 7: the arrays GameState3.setShortArray takes (0 equipLooks, rows of 13; 1
        // npcLooks, rows of 4), in the array encoding: tag 1, u16 0 values
        RECORDS.put(key(7, 0), new byte[] {1, 0, 0});
        RECORDS.put(key(7, 1), new byte[] {1, 0, 0});
        // kinds 1 (items), 2 (actors), 9 (map sprites), whose packs the client ships empty: blank
        // sprites 0..3 of each. (The map's tile sprite 0 is in the client's /17.)
        for (int kind : new int[] {1, 2, 9}) {
            for (int id = 0; id < 4; id++) {
                RECORDS.put(key(kind, id), sprite(256, 128));
            }
        }
    }

    private ResourceRecords() {
    }

    private static int key(int kind, int id) {
        return kind << 16 | id & 0xFFFF;
    }

    /**
     * 202 (GameState.buildResourceRequest): byte kind, s16 n, n x s16 id. Reply -202
     * (PacketHandler.applyRecords): byte kind, s16 count, count x {u16 id, blob deflated record}
     * for the ids it holds.
     */
    static byte[] answer(In req, String account) {
        int kind = req.b();
        int n = req.s16();
        Out list = new Out();
        int count = 0;
        for (int i = 0; i < n; i++) {
            int id = req.s16();
            byte[] record = RECORDS.get(key(kind, id));
            if (record != null) {
                list.s16(id).blob(deflate(record));
                count++;
                synchronized (SENT) {
                    sent(account).add(key(kind, id));
                }
            }
        }
        return new Out().b(kind).s16(count).raw(list.bytes()).frame(202);
    }

    /**
     * -800 (PacketHandler.readRecordTable): str title, u16 n, n x {byte 0 (request it), byte
     * kind, s16 id, byte 1}: the sprite records this account has not been sent. A record's last
     * byte 1 lets the client download without asking first (dialog 23).
     */
    static byte[] recordTable(String account) {
        Out list = new Out();
        int n = 0;
        synchronized (SENT) {
            for (int key : RECORDS.keySet()) {
                if (key >> 16 != 7 && !sent(account).contains(key)) {
                    list.b(0).b(key >> 16).s16(key & 0xFFFF).b(1);
                    n++;
                }
            }
        }
        return new Out().str("").s16(n).raw(list.bytes()).frame(800);
    }

    private static Set<Integer> sent(String account) {
        Set<Integer> s = SENT.get(account);
        if (s == null) {
            s = new HashSet<Integer>();
            SENT.put(account, s);
        }
        return s;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * A blank sprite in the client's format (Sprite.loadSprite, little-endian, version 1503, as
     * tools/make_resources.py sprite() writes it): one 1 x 1 bitmap module without pixels, 3
     * frame-modules, `frames` frames of one frame-module, 2 anim-frames, `anims` anims of one.
     */
    static byte[] sprite(int frames, int anims) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 1503, 2);
        le(out, 0x1000, 4);
        le(out, 1, 2);
        out.write(0);
        out.write(1);
        out.write(1);
        le(out, 3, 2);
        for (int i = 0; i < 12; i++) {
            out.write(0);
        }
        le(out, frames, 2);
        for (int i = 0; i < frames; i++) {
            le(out, 1, 3);
        }
        le(out, 2, 2);
        for (int i = 0; i < 2; i++) {
            le(out, 0x100, 5);
        }
        le(out, anims, 2);
        for (int i = 0; i < anims; i++) {
            le(out, 1, 3);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >> 8 * i));
        }
    }
}
