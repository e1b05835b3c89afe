/*
 * Listens for UDP datagrams on a bound socket and records each sender's address and port in the
 * shared udpDevices list. The static listening flag must be set before start, and clearing it
 * takes effect only after the blocking receive returns. The socket is closed when the loop ends or
 * receive throws.
 */
package tw.torsarix;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpBroadcastThread extends Thread
{
	DatagramSocket ds;
	byte[] receiveByteArray;
	private static volatile boolean listening = false;
	public static ReadingBuffer udpDevices = new ReadingBuffer();
	public static void setRunning(boolean isListening)
	{
		listening = isListening;
	}
	public UdpBroadcastThread(byte[] bytes, DatagramSocket ds)
	{
		this.receiveByteArray = bytes;
		this.ds = ds;
	}
	@Override
	public void run()
	{
		try
		{
			ds.setBroadcast(true);
			DatagramPacket receivePacket = new DatagramPacket(receiveByteArray, receiveByteArray.length);
			while(listening)
			{
					ds.receive(receivePacket);
					String address = new String(receivePacket.getData()).trim();
					Log.d("UDPBroadcastThread", receivePacket.getAddress().getHostAddress().toString() + "(" + receivePacket.getPort() + "):" + address);
					udpDevices.addOrUpdate(null, receivePacket.getAddress().getHostAddress().toString(), String.valueOf(receivePacket.getPort()));
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		ds.close();
	}
}
