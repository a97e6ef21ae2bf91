import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message made of a short opcode followed by a raw payload. The timestamp is taken at
 * construction in both constructors, so it records creation time, not send time.
 */
public final class Packet 
{
    public short opcode;
    public byte flag;
    protected long timestamp;
    protected byte[] payload;
    public Packet(final short id) {
        this.opcode = id;
        this.timestamp = System.currentTimeMillis();
    }
    protected Packet() {
        this.timestamp = System.currentTimeMillis();
    }
    /**
     * Only the opcode and payload go to the stream. The flag and timestamp are not written. The
     * payload must be set first.
     */
    public final void write(final DataOutputStream dos) throws IOException {
        dos.writeShort(this.opcode);
        dos.write(this.payload);
    }

    /**
     * Returns 4 plus the payload length, whereas write emits 2 opcode bytes plus the payload.
     */
    public final int size() {
        return 4 + this.payload.length;
    }

    /**
     * The opcode is read at the given offset, but the payload copy always starts at byte 6 of the
     * buffer and has a fixed length of Constants.decodedLength - 6. A read failure is printed and
     * gives null.
     */
    public static Packet parse(final byte[] buffer, final int offset) throws IOException {
        final Packet packet = new Packet();
        packet.opcode = BaseCanvas.readShort(buffer, offset);
        packet.payload = new byte[Constants.decodedLength - 6];
        try {
            BaseCanvas.readBytes(buffer, 6, packet.payload);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return packet;
    }
}
