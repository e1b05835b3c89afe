/*
 * Runs a TCP server on its own thread, either collecting every client's address or serving one
 * client. In single-client mode it sets the static isConnected flag while that client is served,
 * and DeviceLink.startUdpListen waits on that flag. It polls the stream rather than blocking in
 * read. stopServer, called from another thread, ends both modes by closing the server socket and
 * clearing isRead.
 */
package tw.torsarix;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * serverSocket and buffer must be set before start(). In auto mode every client is added to
 * clientList without end. Otherwise it accepts until the address in listenTo connects (any client
 * while listenTo is empty), closing the others, then reads from that client alone.
 */
public final class TcpServerThread extends Thread{  
  
    /**
     * Static and volatile so that other threads, such as a caller of startUdpListen, see it clear.
     */
    public static volatile boolean isConnected = false;  
    private volatile boolean isRead = false;
 public static ReadingBuffer clientList = new ReadingBuffer();
    byte[] buffer; 
    ServerSocket serverSocket;
    private static String listenTo = "";
    private static int socketCount = -1;
    private static boolean listenAuto = false;
    public Socket socket;  
    public final void stopServer()  
    {  
        if(serverSocket != null)
		{
			try
			{
				// Closing the server socket makes a blocked accept throw, which lands in run's
				// catch and calls stopServer again.
				serverSocket.close();
				listenTo = "";
                isRead = false; 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }  
  
    @Override  
    public void run() {  
        try {  
            if(listenAuto)
            {
    	        while(true)
		        {  
		            socket = serverSocket.accept();  
		            Log.d("TCP/IP", "Server InetAddress(Port):" + socket.getInetAddress() + "(" + socket.getPort() + ")"); 
		            Log.d("TCP/IP", "Server LocalSocketAddress(Port):" + socket.getLocalSocketAddress());
		            clientList.addOrUpdate(null, socket.getInetAddress().toString().replaceAll("[/]", "").trim(), String.valueOf(socket.getPort()));
		        }
            }
            else
            {
            	while(true)
		        {
		        	socket = serverSocket.accept();
		        	Log.d("TCP/IP", "Server InetAddress(Port):" + socket.getInetAddress() + "(" + socket.getPort() + ")");  
		        	Log.d("TCP/IP", "Server LocalSocketAddress(Port):" + socket.getLocalSocketAddress());
		        	if(listenTo.isEmpty() || socket.getInetAddress().toString().replaceAll("[/]", "").trim().equals(listenTo))
		        		break;
		        	socket.close();
		        }
            	isConnected = true;
            	isRead = true; 
        		InputStream in = socket.getInputStream();  
        		DataInputStream reader = new DataInputStream(in);  
        		// Spins on available() instead of blocking, so clearing isRead ends the loop
        		// without waiting for data.
        		while(!socket.isClosed() && isRead)
        		{  
        			if(reader.available() > 0)
        			{
        				isConnected = true;
	        			socketCount = reader.read(buffer);
	        			// Copies only the bytes just read, so the log shows this read and not
	        			// leftovers in buffer.
	        			byte[] tempArray = new byte[socketCount];
	        			System.arraycopy(buffer, 0, tempArray, 0, socketCount);
	        			Log.i("MyServerThread", "Read client socket=[" + new String(tempArray) + "], Size(" + socketCount + ")");
	        		}
        		}  
        		reader.close();  
        		in.close();  
        		Log.i("MyServerThread", "Read data from client ok. Close connection from " + socket.getInetAddress().getHostAddress());  
        		isConnected = false;
        		listenTo = "";
        		socket.close();  
            }
        } catch (IOException e) {
        	stopServer();
			e.printStackTrace();
		}
    }        
}
