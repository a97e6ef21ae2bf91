/*
 * Runs the client side of a server link. connect builds a Constants link and starts a worker
 * thread that runs sendLoop, which takes Packets from sendQueue and hands them to
 * Constants.sendMessage. processIncoming, called from elsewhere, drains received Packets through
 * parseMessage for about 10 ms per call. Errors pass through reportError, where code 1 disconnects
 * and any other nonzero code is recorded and then cleared. The link, the worker thread, the error
 * code and the flags connected and paused are static, so all instances share them.
 */
import java.io.UnsupportedEncodingException;

public class Buffers implements Runnable{

    public boolean busy;
    public boolean useHttp;
    public boolean verbose;
    /**
     * One link shared by every instance; disconnect sets it to null.
     */
    public static Constants connection;
    public static boolean connected;
    public MessageQueue sendQueue;
    public static byte buffer[];
    public static int offset;
    public static boolean ready;
    public static byte pendingBytes[] = null;
    /**
     * While true, processIncoming returns without polling.
     */
    public static boolean paused;
    private static int errorCode;
    static int retryCounter = 0;
    static int outSize = 0;
    static byte[] requestBuffer = new byte[5120];
    public static Thread worker = null;
    private boolean running;

    public Buffers()
    {
    	busy = false;
        useHttp = false;
        verbose = false;
        sendQueue = new MessageQueue();
    }

    public final void connect(boolean newUseHttp, String newHost, String newPort)
    {
    	clearError();
        if(!connected)
        {
        	running = true;
            busy = true;
            useHttp = newUseHttp;
            notifyUser("正在建立与服务器的连接...", false);
            // A null or empty host or port keeps the existing static link; if that is null too,
            // error code 1 is reported below.
            if(newHost != null && newPort != null && !newHost.equals("") && !newPort.equals(""))
            {       
                connection = new Constants(newHost, newPort, useHttp);
            }
            if(hasError())
                return;
            if(connection != null)
            {
                // A new sender thread starts only when none is alive, so a repeated connect while
                // a worker runs reuses that worker.
                if(worker == null || !worker.isAlive())
                {
                	worker = new Thread(this);
                    worker.start();
                }
            } else
            {
                reportError(1, "MWLibConnect.GetConnection", null);
            }
        }
    }

    public static void clearError()
    {
        errorCode = 0;
    }

    public static boolean hasError()
    {
        if(errorCode != 0)
            return true;
        return false;
    }

    public final void reportError(int code, String msg, Exception e)
    {
        // only handled on the send thread, the reader thread, or when either is missing
        if(code != 0 && (worker != null && Thread.currentThread() == worker
                || connection != null && connection.inputReader != null && connection.inputReader.worker != null && Thread.currentThread() == connection.inputReader.worker
                || worker == null || connection == null || connection.inputReader == null || connection.inputReader.worker == null))
        {
            // Code 1 tears the link down; any other code is stored and at once cleared, so
            // hasError stays false for it.
            errorCode = code;
            if(code == 1)
            {
                if (verbose && busy)
                	notifyUser(msg, verbose);
                
                disconnect();
                
            } else
            {
                clearError();
            }
        }

    }
    
    void notifyUser(String msg, boolean closeConnection)
    {}

    public final void disconnect()
    {
        try
        {
            busy = false;
            sendQueue.clear();
            running = false;
            // Clearing running ends sendLoop at its next loop check, and nulling worker lets the
            // next connect start a fresh thread.
            worker = null;
            connected = false;
            if(connection != null)
                connection.finish();
            connection = null;
        }
        catch(Exception exception)
        {
            reportError(2, "MWLibConnect.CloseConnection()", exception);
        }
    }

    public void run()
    {
        sendLoop();
    }

    public final void processIncoming() {
    	if (connection == null || !running || paused)
    		return;
		Packet message = null;
		long startTime = System.currentTimeMillis();
		long elapsed = 0L;
		do
		{
			if((message = connection.pollMessage()) == null)
			{
				break;
			}
			try
			{
				parseMessage(message);
			} catch (UnsupportedEncodingException e) {
				reportError(2, "MWLibConnect.updateParseMessage()", e);	
			}
			elapsed = System.currentTimeMillis() - startTime;
		}
		while(message != null && elapsed < 10);
    }

    public final void sendLoop()
    {
        Packet toSend = null;
        // With useHttp set, queueMessage gives packets flag 1, which Constants.sendMessage routes
        // through the socket writer, so the socket is opened here on the worker thread before
        // sending.
        if(useHttp)
        {
            connection.openSocket();
        }
        if(connection == null || !running)
			return;
		while (running) {
			DebugOverlay.startSlot(6, "SEND"); //SEND
			try 
			{
				// Sleeps 30 ms when nothing is queued, so the loop does not spin.
				if (sendQueue.size == 0)
					Thread.sleep(30L);
				if(sendQueue.isEmpty() == false) 
				{
					toSend = (Packet)sendQueue.removeFirst();
				}
				// The thread exits only when a send fails while Constants.errorCode is -1; any
				// other failure drops that packet and the loop goes on.
				if(toSend != null && connection != null && !connection.sendMessage(toSend) && Constants.errorCode == -1) 
				{
					return;
				}
				// Reset so that the same packet is not sent again on a pass where the queue is
				// empty.
				toSend = null;
			}
			catch (Exception Ex) 
			{
				Ex.printStackTrace();
			}
			DebugOverlay.endSlot(6); //SEND
		}
	}
    

    void parseMessage(Packet msg) throws UnsupportedEncodingException
    {}

    /**
     * Always returns 0, so Constants.storeMessage puts every received packet in highQueue.
     */
    static int messageType(Packet msg) {
			return 0;
    }
    
    public static void clearHighQueue()
    {
        if(connection != null)
            connection.highQueue.clear();
    }

    public static void clearNormalQueue()
    {
        if(connection != null)
            connection.normalQueue.clear();
    }

    public static void clearLowQueue()
    {
        if(connection != null)
            connection.lowQueue.clear();
    }

    void sendPacket(short code)
    {}

    /**
     * flag picks the route in Constants.sendMessage: 0 serializes the packet and posts it over
     * HTTP, and any other value writes it to the socket.
     */
    public final void queueMessage(Packet message)
    {
    	if(useHttp)
			message.flag = 1;
		else
            message.flag = 0;
        sendQueue.addLast(message);
    }
}
