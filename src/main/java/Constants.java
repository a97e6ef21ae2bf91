/*
 * Holds one server link and routes packets over two transports. Outgoing Packets with flag 0 are
 * serialized by MessageCodec and posted by sendHttpRequest, whose reply is re-framed into
 * decodedBytes and parsed by storeMessage into a high, normal or low queue. Other packets go
 * through a MessageWriter on a socket that openSocket creates together with a started
 * MessageReader thread. pollMessage takes from the queues by priority. The host and port pairs,
 * the receive buffers, errorCode and a countdown timeout driven by tickTimeout are static and
 * shared by all instances. finish empties the queues and closes the streams and the socket.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class Constants {

    public SocketConnection socket;
    public MessageQueue highQueue;
    public MessageQueue normalQueue;
    public MessageQueue lowQueue;
    public MessageReader inputReader;
    private MessageWriter outputWriter;
    public boolean running;
    public static String serverHost;
    public static String serverPort;
    public static String httpHost;
    public static String httpPort;
    public static boolean useWapGateway;
    public static boolean useBackupHost;
    private Packet currentMessage;
    public int normalQueueSize;
    public int lowQueueSize;
    /**
     * Counts normal-queue picks in a row in selectNextMessage; high-queue picks leave it
     * unchanged.
     */
    static int retryCount;
    /**
     * Reused for every decoded HTTP reply shorter than 10240 bytes, so each request overwrites the
     * previous reply held there.
     */
    public static byte[] receiveBuffer = new byte[10240];
    public static int decodedLength;
    public static byte[] responseBytes;
    public static byte[] decodedBytes;
    public static byte[] readBuffer;
    public static int bytesRead;
    public static long lastPollTime;
    public static long lastConnectTime;
    /**
     * Set to -1 once an HTTP response code has been read; while it is -1, HTTP failures raise no
     * code 1 error and no new timeout is armed.
     */
    public static int errorCode;
    public static long timeoutMillis;
    /**
     * 1 while a countdown armed by setTimeout is running; 0 after it fires or after a response
     * code arrives.
     */
    public static int timeoutActive;

    static {
        useWapGateway = false;
        retryCount = 0;
        responseBytes = null;
        decodedBytes = null;
        readBuffer = new byte[1024];
        bytesRead = 0;
        lastPollTime = 0L;
        lastConnectTime = 0L;
        errorCode = 0;
        timeoutMillis = 0L;
        timeoutActive = 0;
    }

    /**
     * useMainServer picks which static pair gets the address: serverHost/serverPort, used by
     * openSocket, or httpHost/httpPort, used by the HTTP path. The other pair keeps whatever an
     * earlier instance stored.
     */
    public Constants(String serverHost, String serverPort, boolean useMainServer) {
        highQueue = new MessageQueue();
        normalQueue = new MessageQueue();
        lowQueue = new MessageQueue();
        normalQueueSize = 0;
        lowQueueSize = 0;
        running = true;

        if (useMainServer)
        {
            Constants.serverHost = serverHost;
            Constants.serverPort = serverPort;
        } else
        {
            httpHost = serverHost;
            httpPort = serverPort;
        }
        if (highQueue == null)
            highQueue = new MessageQueue();
        if (normalQueue == null)
            normalQueue = new MessageQueue();
        if (lowQueue == null)
            lowQueue = new MessageQueue();
    }

    /**
     * High is always served first. With 25 normal and 3 low waiting, calls 1 to 20 return normal,
     * call 21 returns low and resets the count, and call 22 returns normal again; if low is empty
     * at that point, call 21 returns null and resets the count.
     */
    private Packet selectNextMessage()
    {
    	Packet message = null;
        if(highQueue.size > 0)
            message = (Packet)highQueue.removeFirst();
        else
        if(normalQueue.size > 0 && retryCount < 20)
        {
             retryCount++;
             message = (Packet)normalQueue.removeFirst();
        } else
        if(lowQueue.size > 0)
        {
            retryCount = 0;
            message = (Packet)lowQueue.removeFirst();
        } else
        {
            retryCount = 0;
        }
        currentMessage = message;
        return message;
    }

    public final Packet pollMessage()
    {
    	return selectNextMessage();
    }

    public final boolean sendMessage(Packet message)
    {
        boolean sent = false;
        // On the HTTP route the reply is parsed into the receive queues right away, so a true
        // result means that the reply was stored, not only that the request went out.
        if(message.flag == 0)
        {
            try
            {
				MessageCodec.getInstance();
                byte[] requestBytes = MessageCodec.serializeMessage(message);
                // Lets later code 1 errors show a message to the user while busy, through
                // Buffers.reportError.
                BaseCanvas.connection.verbose = true;
                sent = storeMessage(sendHttpRequest(requestBytes));
                return sent;
            }
            catch(Exception exception)
            {
                BaseCanvas.connection.reportError(2, "MWLibConnectManager.SendMessage", exception);
            }
            return false;
        } else
        {
            // Any nonzero flag uses the socket writer that openSocket set up.
            sent = outputWriter.write(message);
        }
        return sent;
    }

    public final void finish()
    {
        running = false;
        try
        {
            highQueue.clear();
            normalQueue.clear();
            lowQueue.clear();
            // Only the reader's thread reference is cleared; the streams close after a 500 ms
            // pause.
            if(inputReader != null && inputReader.worker != null)
                inputReader.worker = null;
            Thread.sleep(500L);
            closeConnections();
            return;
        }
        catch(InterruptedException e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectManager.finish()", e);
            return;
        }
        catch(Exception e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectManager.finish()", e);
        }
    }

    private void closeConnections()
    {
	    try{
			if(inputReader != null) {
				inputReader.closeStream();
			}
			if(outputWriter != null) {
				outputWriter.close();
			}
			if(socket != null) {
				socket.close();   
			}
			// The fields are set to null only when every close succeeds; an IOException leaves
			// them as they were.
			inputReader = null;
			outputWriter = null;
			socket = null;
	    }
	    catch(IOException e)
	    {
	        BaseCanvas.connection.reportError(2, "MWLibConnectManager.close()", e);
	        return;
	    }
    }

    public final boolean storeMessage(byte[] data)
    {
        boolean success = false; 
        try{
            Packet message = PacketParser.getInstance().parse(data);
            // A flag-0 packet with opcode 3338 is never queued and returns false; it raises a code
            // 1 error, which disconnects, only while errorCode is not -1.
            if(message != null && message.flag == 0 && message.opcode == 3338)
            {
            	if(errorCode != -1)
                    BaseCanvas.connection.reportError(1, "MWLibConnectManager.StoreMessage", null);
                return false;
            }
            if(message == null)
            {
                return false;
            }
            switch(Buffers.messageType(message))
            {
            case 0: 
                highQueue.addLast(message);
                break;

            case 1: 
                // The count is the size recorded at the last store and pollMessage does not update
                // it; after 21 stores it is 21, so the 22nd store empties the queue and leaves
                // only the new packet.
                if(normalQueueSize > 20)
                {
                    Buffers.clearNormalQueue();
                }
                normalQueue.addLast(message);
                normalQueueSize = normalQueue.size;
                break;

            case 2: 
                // Same rule with a limit of 10: the 12th store in a row empties the queue first.
                if(lowQueueSize > 10)
                {
                    Buffers.clearLowQueue();
                }
                lowQueue.addLast(message);
                lowQueueSize = lowQueue.size;
                break;
            }
            success = true;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectManager.StoreMessage2", e);
        }
        catch(Exception e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectManager.StoreMessage3", e);
        }
        return success;
    }

    public final void openSocket()
    {
    	try{
            socket = null;
            // The third argument asks for timeout exceptions, and the address comes from the
            // serverHost and serverPort pair.
            socket = (SocketConnection) Connector.open("socket://" + serverHost + ":" + serverPort, Connector.READ_WRITE, true);
            // Lingers 5 s on close, turns off send delay with DELAY 0, turns keepalive on, and
            // asks for 128-byte receive and send buffers.
            socket.setSocketOption(SocketConnection.LINGER, 5);
            socket.setSocketOption(SocketConnection.DELAY, 0);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 300);
            socket.setSocketOption(SocketConnection.RCVBUF, 128);
            socket.setSocketOption(SocketConnection.SNDBUF, 128);

            inputReader = new MessageReader(socket.openInputStream());
            outputWriter = new MessageWriter(socket.openOutputStream());
            // connected becomes true only after both streams are open and the reader thread has
            // started; any failure is reported as code 1, which disconnects.
            inputReader.worker.start();
            Buffers.connected = true; 
        } catch(ConnectionNotFoundException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectManager.getSocketConnection()1", e);
            return;
        }
        catch(IllegalArgumentException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectManager.getSocketConnection()2", e);
            return;
        }
        catch(IOException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectManager.getSocketConnection()3", e);
            return;
        }
        catch(SecurityException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectManager.getSocketConnection()4", e);
            return;
        }
        catch(Exception e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectManager.getSocketConnection()5", e);
        }
    }

    /** Sends data as the body of a POST on connection and closes the body's stream. */
    private static void writePost(HttpConnection connection, byte[] data) throws IOException
    {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Content-Length", "" + data.length);
        DataOutputStream dataOut = connection.openDataOutputStream();
        dataOut.write(data);
        dataOut.close();
    }

    private static byte[] sendHttpRequest(byte[] data)
    {
    
    	HttpConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        // Reset for each request; it ends as the total body size read.
        bytesRead = 0;
        try {
            try {
            	// Arms a 30 s countdown, checked by tickTimeout, that stops once a response code
            	// arrives.
            	if(errorCode != -1)
                    setTimeout(30000);
                if(useWapGateway)
                {
                    // Through the gateway, the request goes to a fixed proxy address and the real
                    // host is sent in the X-Online-Host header.
                    connection = (HttpConnection)Connector.open("http://10.0.0.172:80/");
                    connection.setRequestProperty("X-Online-Host", httpHost);
                    connection.setRequestProperty("Accept", "*/*");
                }
                else
                {
                    connection = (HttpConnection)Connector.open("http://" + httpHost);
                }
                writePost(connection, data);
            }
            catch(Exception e) {
        		// A failure to open or write the request returns null after a code 1 error, but
        		// only while errorCode is not -1.
        		if(errorCode != -1)
        		{
        			BaseCanvas.connection.reportError(1, "MWLibConnectManager.SendHttpRequest", e);
        			return null;
        		}
            }
            Thread.sleep(500L);
            int responseCode = connection.getResponseCode();
            timeoutActive = 0;
            // Any response, even one outside 2xx, marks errorCode -1 and stops the countdown.
            errorCode = -1;
            if(responseCode < 200 || responseCode >= 300)
            {
                BaseCanvas.log("responseCode != HTTP_OK : " + responseCode);
                connection.close();
                return null;
            }
            if(useWapGateway)
            {
            	String contentType = connection.getHeaderField("Content-Type");
                // A WML content type from the gateway causes the same body to be posted again on a
                // new gateway connection, and that second connection's reply is the one read.
                if(contentType != null && contentType.indexOf("text/vnd.wap.wml") != -1)
                {
                    connection.close();
                    connection = (HttpConnection)Connector.open("http://10.0.0.172:80/");
                    connection.setRequestProperty("X-Online-Host", httpHost);
                    connection.setRequestProperty("Accept", "*/*");
                    writePost(connection, data);
                }
            }
            inputStream = connection.openInputStream();
            Thread.sleep(100L);
            outputStream = new ByteArrayOutputStream();
            //Read data
            int totalRead = 0;
            // Reads 1024-byte chunks into the shared readBuffer until the end of the stream.
            while((totalRead = inputStream.read(readBuffer)) > -1)
            {
                outputStream.write(readBuffer, 0, totalRead);
                bytesRead += totalRead;
            }
            //Data read
            responseBytes = outputStream.toByteArray();
            //Handle response
            if(responseBytes.length < 2)
            {
                responseBytes = null;
                return null;
            }
            // A nonzero first short is a short frame whose length counts its own 2-byte header; 0
            // means that a 4-byte length follows at offset 2.
            int responseLength = BaseCanvas.readShort(responseBytes, 0) & 0xffff;
            if(responseLength == 0)
            {
                if(responseBytes.length < 6)
                {
                    responseBytes = null;
                    return null;
                }
                // The int counts the whole 6-byte header plus the data, so subtracting 2 gives the
                // total for a 4-byte header: 26 gives 24, copies 20 bytes from offset 6, and needs
                // at least 26 bytes received.
                responseLength = BaseCanvas.readInt(responseBytes, 2);
                responseLength -= 2;
                // Rejects a length too small for the 4-byte header or longer than the bytes
                // actually received.
                if(responseLength < 4 || responseLength - 4 > responseBytes.length - 6)
                {
                    responseBytes = null;
                    return null;
                }
                // Frames under 10240 fit the shared receiveBuffer. Larger ones get a new array.
                if(responseLength < 10240)
                    decodedBytes = receiveBuffer;
                else
                    decodedBytes = new byte[responseLength];
                BaseCanvas.writeInt(decodedBytes, 0, responseLength);
                System.arraycopy(responseBytes, 6, decodedBytes, 4, responseLength - 4);
            } else
            {
                // Short frame: a header of 16 becomes 18, needs at least 16 bytes received, and 14
                // data bytes are copied from offset 2 after a 4-byte length of 18.
                responseLength += 2;
                if(responseLength < 4 || responseLength - 4 > responseBytes.length - 2)
                {
                    responseBytes = null;
                    return null;
                }
                if(responseLength < 10240)
                    decodedBytes = receiveBuffer;
                else
                    decodedBytes = new byte[responseLength];
                BaseCanvas.writeInt(decodedBytes, 0, responseLength);
                System.arraycopy(responseBytes, 2, decodedBytes, 4, responseLength - 4);
            }
            // decodedBytes may be the 10240-byte receiveBuffer, so only its first decodedLength bytes
            // belong to this response.
            responseBytes = null;
            decodedLength = responseLength;
        }
        catch(Exception e)
        {
	        	if(errorCode != -1)
	        	{
	                BaseCanvas.connection.reportError(1, "MWLibConnectManager.SendHttpRequest3", e);
	            }
	        	// not the previous reply, which decodedBytes still holds
	        	return null;
        }
        finally {
            // The input stream and then the connection are closed on every path; a failure to
            // close is reported as code 2.
            try {
                if(inputStream != null)
                    inputStream.close();
            }
            catch(Exception e)
            {
                BaseCanvas.connection.reportError(2, "MWLibConnectManager.SendHttpRequest4", e);
            }
            try {
                if(connection != null)
                    connection.close();
            }
            catch(Exception e)
            {
                BaseCanvas.connection.reportError(2, "MWLibConnectManager.SendHttpRequest5", e);
            }
        }
        return decodedBytes;
    }

    private static void setTimeout(int timeoutMs)
    {
        timeoutMillis = timeoutMs;
        timeoutActive = 1;
    }

    /**
     * Returns true once, on the tick that takes the count below zero, then false until it is armed
     * again: 30000 armed with ticks of 10000 gives 20000, 10000, 0 and then -10000, so only the
     * fourth tick returns true.
     */
    public static boolean tickTimeout(long elapsedMs)
    {
        if(timeoutActive == 1)
        {
            timeoutMillis -= elapsedMs;
            if(timeoutMillis < 0L)
            {
                timeoutActive = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * True once the socket is gone: a level-1 error during a write disconnects, which clears
     * Buffers.connected. MessageWriter.write then reports the connection as unusable.
     */
    public static boolean isClosed()
    {
        return !Buffers.connected;
    }
}
