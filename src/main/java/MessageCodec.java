/*
 * Turns Packets into byte arrays that start with a length. serializeMessage writes a 2-byte
 * placeholder, lets the Packet write itself, then overwrites the placeholder with the total
 * length, those 2 bytes included. buildPacket writes the length, opcode and payload into the
 * shared scratch buffer, or into a new array when packet.size() is over 1024.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageCodec {

    private static MessageCodec instance = null;
    public static MessageCodec getInstance()
    {
        if(instance == null)
            instance = new MessageCodec();
        return instance;
    }

    private MessageCodec()
    {
    }

    public static byte[] serializeMessage(Packet message) throws IOException
    {	
        ByteArrayOutputStream outStream = null;
        DataOutputStream dataOut = null;
        outStream = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(outStream);
        dataOut.writeShort(0);
        message.write(dataOut);
        byte[] data = outStream.toByteArray();
        // Writing 10 bytes of packet data gives a 12-byte array whose first short is 12.
        BaseCanvas.writeShort(data, 0, (short)data.length);
        return data;
    }

    public static byte scratch[] = new byte[1024];

    public static int length = 0;

    public static byte[] buildPacket(Packet packet) throws IOException
    {
        length = packet.size();
        // Packets up to 1024 bytes reuse scratch, so the next call overwrites the returned array;
        // the static length keeps packet.size() for reading it.
        byte[] data = scratch;
        if(length > 1024)
            data = new byte[length];
        int pointer = 0;
        pointer = BaseCanvas.writeShort(data, pointer, (short)length);
        pointer = BaseCanvas.writeShort(data, pointer, packet.opcode);
        try {
        	pointer = BaseCanvas.writePayload(data, pointer, packet.payload);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return data;
    }

}
