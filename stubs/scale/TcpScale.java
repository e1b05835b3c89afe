package scale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a TCP weighing scale (a device this project does not have). It listens on a TCP
 * port on 127.0.0.1 and streams the weight to whoever connects, one line every 200 ms, such as
 * "ST,GS,+0012.50kg" (ST stable, US unstable, OL overload; GS gross, NT net). From the same port
 * number it announces itself by UDP datagrams to 127.0.0.1:DISCOVERYPORT every 500 ms, so the
 * app's discovery lists it under that port.
 *
 * Run: java stubs/scale/TcpScale.java PORT DISCOVERYPORT [READING]
 * READING is "STATUS,MODE,WEIGHT" (default "ST,GS,+0000.00kg"); each line typed on standard input
 * replaces it.
 */
public class TcpScale implements Runnable
{
	private final ServerSocket server;
	private final DatagramSocket announcer;
	private final int discoveryPort;
	private volatile String reading;
	private volatile boolean running = true;

	public static void main(String[] args) throws IOException
	{
		TcpScale scale = new TcpScale(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? args[2] : "ST,GS,+0000.00kg");
		new Thread(scale).start();
		System.out.println("TCP scale on 127.0.0.1:" + scale.port() + ", announcing to port " + args[1]);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine())
			scale.setReading(line.trim());
	}

	public TcpScale(int port, int discoveryPort, String reading) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		announcer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		this.discoveryPort = discoveryPort;
		this.reading = reading;
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public void setReading(String reading)
	{
		this.reading = reading;
	}

	public void stop() throws IOException
	{
		running = false;
		server.close();
		announcer.close();
	}

	@Override
	public void run()
	{
		Thread announce = new Thread(() -> {
			byte[] hello = "SCALE".getBytes(StandardCharsets.US_ASCII);
			while (running)
			{
				try
				{
					announcer.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), discoveryPort));
					Thread.sleep(500);
				}
				catch (IOException | InterruptedException e)
				{
					return;
				}
			}
		});
		announce.setDaemon(true);
		announce.start();
		while (running)
		{
			try (Socket client = server.accept())
			{
				OutputStream out = client.getOutputStream();
				while (running)
				{
					out.write((reading + "\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Thread.sleep(200);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the client left or the scale stopped: wait for the next client
			}
		}
	}
}
