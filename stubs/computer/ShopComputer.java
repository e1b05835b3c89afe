package computer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the shop's computer (the real one is a server this project does not have): a TCP
 * server on 127.0.0.1 that serves vendors, product groups and products from a plain data file and
 * takes orders, speaking the app's protocol.
 *
 * Data file (UTF-8), one entry a line: "vendor,NUMBER,NAME", "group,NUMBER,NAME" or
 * "product,GROUP,NUMBER,NAME". A connection that sends nothing is a start: it gets the first
 * record of the list named on the command line ("vendors", or "products": the groups first, and
 * after the group list has ended, the products). FF 14 / FF 24 / FF 34 with a BCD number ask for
 * the vendor, group or product after that number; past the last one the answer is FF 99 E3. Any
 * other line is an order: it is printed and answered FF 99 06.
 *
 * Run: java stubs/computer/ShopComputer.java PORT DATAFILE [vendors|products] [CHARSET]
 */
public class ShopComputer implements Runnable
{
	private static final byte[] END = { (byte) 0xFF, (byte) 0x99, (byte) 0xE3, 13, 10 };
	private static final byte[] OK = { (byte) 0xFF, (byte) 0x99, 6, 13, 10 };

	private final ServerSocket server;
	private final List<String[]> vendors = new ArrayList<>(), groups = new ArrayList<>(), products = new ArrayList<>();
	private final String list;
	private final Charset charset;
	private boolean groupsDone = false;
	public final List<String> orders = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws IOException
	{
		ShopComputer computer = new ShopComputer(Integer.parseInt(args[0]), Path.of(args[1]),
				args.length > 2 ? args[2] : "vendors", args.length > 3 ? args[3] : "Big5");
		System.out.println("Shop computer on 127.0.0.1:" + computer.port() + ", serving " + computer.list);
		computer.run();
	}

	public ShopComputer(int port, Path dataFile, String list, String charset) throws IOException
	{
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8))
		{
			String[] entry = line.trim().split(",", line.startsWith("product") ? 4 : 3);
			if (entry[0].equals("vendor"))
				vendors.add(Arrays.copyOfRange(entry, 1, 3));
			else if (entry[0].equals("group"))
				groups.add(Arrays.copyOfRange(entry, 1, 3));
			else if (entry[0].equals("product"))
				products.add(Arrays.copyOfRange(entry, 1, 4));
		}
		this.list = list;
		this.charset = Charset.forName(charset);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	@Override
	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket socket = server.accept())
			{
				socket.setSoTimeout(300);
				byte[] request = readLine(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(answer(request));
				out.flush();
			}
			catch (IOException e)
			{
				if (!server.isClosed())
					System.err.println("Shop computer: " + e);
			}
		}
	}

	private static byte[] readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try
		{
			for (int b = in.read(); b != -1; b = in.read())
			{
				line.write(b);
				byte[] sofar = line.toByteArray();
				if (sofar.length >= 2 && sofar[sofar.length - 2] == '\r' && sofar[sofar.length - 1] == '\n')
					break;
			}
		}
		catch (SocketTimeoutException nothingSent)
		{
			// a start sends nothing
		}
		return line.toByteArray();
	}

	synchronized byte[] answer(byte[] request)
	{
		if (request.length == 0)
		{
			if (list.equals("vendors"))
				return record(vendors, 0);
			return groupsDone ? record(products, 0) : record(groups, 0);
		}
		if (request.length == 6 && (request[0] & 0xFF) == 0xFF)
		{
			String number = String.valueOf(bcd(request[2]) * 100 + bcd(request[3]));
			if (request[1] == 0x14)
				return record(vendors, after(vendors, 0, number));
			if (request[1] == 0x24)
			{
				byte[] next = record(groups, after(groups, 0, number));
				groupsDone = next == END;
				return next;
			}
			if (request[1] == 0x34)
			{
				byte[] next = record(products, after(products, 1, number));
				groupsDone = next != END;
				return next;
			}
		}
		int start = (request[0] & 0xFF) == 0xFF ? 1 : 0;
		String order = new String(request, start, request.length - start, charset).trim();
		orders.add(order);
		System.out.println("Order: " + order);
		return OK;
	}

	private static int bcd(byte b)
	{
		return ((b >> 4) & 0xF) * 10 + (b & 0xF);
	}

	// index of the entry after the one whose field holds number; past the end when none does
	private static int after(List<String[]> entries, int field, String number)
	{
		for (int i = 0; i < entries.size(); i++)
			if (Integer.parseInt(entries.get(i)[field]) == Integer.parseInt(number))
				return i + 1;
		return entries.size();
	}

	private byte[] record(List<String[]> entries, int index)
	{
		if (index >= entries.size())
			return END;
		byte[] text = (String.join(",", entries.get(index)) + "\r\n").getBytes(charset);
		byte[] frame = new byte[text.length + 1];
		frame[0] = (byte) 0xFF;
		System.arraycopy(text, 0, frame, 1, text.length);
		return frame;
	}
}
