package tw.torsarix;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Reads the socket and posts each chunk to the handler, and the end of the stream as a count of -1.
 * The socket is closed when the loop ends or any read throws.
 */
public final class SocketReader extends Thread
{ 
	Socket socket = null;       // 连接套接字
	Handler handler = null;  	// 声明一个Handler实例变量
	boolean running = false;  	// 线程保护变量
    private static int lastCount = -1;
	byte[] buffer = new byte[1024]; // 声明一个字符缓冲区
	public static void resetLastCount()
	{
		lastCount = -1;
	}
	  
	/**
	 * 类构造函数
	 * @param handler 当前的连接的Handler
	 * @param socket 当前的连接的Socket
	 */
	public SocketReader(Handler handler, Socket socket)
	{
		this.handler = handler;     
		this.socket = socket;
	}
	  
	/**
	 * Socket接收线程
	 */
	@Override
	public final void run()
	{
		running = true;
		try 
		{
			// Blocks in read. The end of the stream (posted with arg1 -1), clearing running from
			// another thread, or closing the socket, ends it.
			while(running)
			{
				// Every message carries its own copy of the buffer, so the next read cannot
				// overwrite bytes the handler has yet to take; arg1 gives the valid byte count.
				int read_count = 0;
				// 创建一个消息
				Message m = new Message();
				// 从输入流中读取数据到缓冲区中
				read_count = socket.getInputStream().read(buffer);
				lastCount = read_count;
				// 将缓冲区中的数据追加到消息中的字符变量中
				m.arg1 = read_count;
				m.obj = buffer.clone();
				// 发送消息
				handler.sendMessage(m);
				if(read_count < 0) break;
			}
		}
		catch (UnknownHostException e) {
			Log.d("Internet", "UnknownHostException: " + e.toString());
		}
		catch (SocketException e) {
			Log.d("Internet", "socketException: " + e.toString());
		}
		catch (IOException e) {
			Log.d("Internet", "IOException: " + e.toString());
		}
		finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
