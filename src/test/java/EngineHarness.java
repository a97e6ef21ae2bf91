import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator without a running MIDlet, set up the way Headless sets it up: the default device
 * (fonts, key mapping) and a fresh in-memory record store on every boot, for the tests of the
 * rules the screens rest on (the tests that run the MIDlet start cMIDlet with the built JAD).
 */
final class EngineHarness {

    static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common emulator in a private field. Reflection reaches it so
        // initParams can run without starting any MIDlet.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        // "--rms memory" gives each boot an empty in-memory record store, so no test sees records
        // written by an earlier one.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Big-endian fields as the protocol carries them: Byte, Short, Integer, String (u16 + UTF-8), byte[]. */
    static byte[] wire(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof Byte) {
                out.writeByte((Byte) f);
            } else if (f instanceof Short) {
                out.writeShort((Short) f);
            } else if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else if (f instanceof String) {
                // The prefix counts UTF-8 bytes, not chars: "hello" is written as 00 05 followed
                // by five bytes.
                byte[] text = ((String) f).getBytes("UTF-8");
                out.writeShort(text.length);
                out.write(text);
            } else {
                // Any other field is cast to byte[], so a field of another type throws
                // ClassCastException.
                out.write((byte[]) f);
            }
        }
        return bytes.toByteArray();
    }

    /** A packet as the handlers get it: opcode and payload. */
    static Packet packet(int opcode, byte[] payload) {
        Packet p = new Packet((short) opcode);
        p.payload = payload;
        return p;
    }
}
