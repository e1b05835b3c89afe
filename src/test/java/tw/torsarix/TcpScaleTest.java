/*
 * Tests of scales reached over TCP: a TcpScale runs on its own thread, announces itself on a UDP
 * discovery port and sends a reading string that tests change with setReading. Discovery through
 * ScanBle saves a found scale, Main shows and colours the weight it sends and clears it when the
 * scale stops, and DeviceLink and TcpServerThread are driven directly over loopback sockets.
 * TcpServerThread.isConnected is static and shared between tests, so it is reset after each one
 * along with stopping the scale.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import scale.TcpScale;

@RunWith(RobolectricTestRunner.class)
public class TcpScaleTest
{
	TcpScale scale;

	@After
	public void stopScale() throws Exception
	{
		if (scale != null)
			scale.stop();
		TcpServerThread.isConnected = false;
	}

	static int freePort() throws Exception
	{
		// Binding port 0 makes the system choose a free UDP port; the socket is closed on return
		// so the discovery side can bind that port.
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void discoveryListsTheAnnouncedScaleAndSavesIt() throws Exception
	{
		Main main = Harness.startMain();
		int discoveryPort = freePort();
		select_view settings = SelectViewTest.open(main, R.id.ComputerSetButton);
		// scaleIpEditText carries the discovery port, not an address; with the scale port 0 and
		// the box checked, the scale server is turned on before the scale starts announcing.
		settings.scaleIpEditText.setText(String.valueOf(discoveryPort));
		settings.scalePortEditText.setText("0");
		settings.scaleServerCheckBox.setChecked(true);
		// 0 leaves the scale's own TCP port to the system, read back with port(); the third
		// argument is the reading it sends.
		scale = new TcpScale(0, discoveryPort, "ST,GS,+0012.50kg");
		new Thread(scale).start();

		select_view scales = SelectViewTest.open(main, R.id.ScaleSetButton);
		scales.downloadButton.performClick();
		ScanBle scan = Harness.next(scales, ScanBle.class);
		String port = String.valueOf(scale.port());
		ListView found = (ListView) scan.findViewById(R.id.listView);
		// The found scale's TCP port is expected where a BLE device's service id would be, entry 0
		// of udpDevices.
		Harness.pumpUntil(() -> found.getCount() == 1 && port.equals(UdpBroadcastThread.udpDevices.getServiceUuid(0)));
		found.performItemClick(null, 0, 0);

		Cursor saved = main.database.findByKey(MyDataBase.tcpScaleTable, "127.0.0.1");
		assertEquals(port, saved.getString(2));
		assertTrue(scan.isFinishing());
	}

	@Test
	public void aTcpScaleShowsItsWeightUntilItStops() throws Exception
	{
		scale = new TcpScale(0, freePort(), "ST,GS,+0012.50kg");
		new Thread(scale).start();
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.tcpSeriverTable);
		// The server row with "true" turns the scale server on, the tcpScale row gives the address
		// and port, and loadScaleAddresses reloads them into the list before it is picked.
		main.database.insert(MyDataBase.tcpSeriverTable, new String[] { "9200", "0", "true" });
		main.database.recreateTable(MyDataBase.tcpScaleTable);
		main.database.insert(MyDataBase.tcpScaleTable, new String[] { "127.0.0.1", String.valueOf(scale.port()), "" });
		main.loadScaleAddresses();
		Harness.pick(main, main.scaleListButton, 0);
		assertEquals("127.0.0.1:" + scale.port(), main.scaleLabelView.getText().toString());

		// Each reading maps to the display: "ST,GS" shows the weight in white with the gross
		// message and enables zero, "US,NT" in black with the net message, and "OL" shows "Over
		// Load..." in red.
		Harness.pumpUntil(() -> "+0012.50kg".equals(main.weightView.getText().toString()));
		assertEquals(main.getResources().getColor(R.color.white), main.weightView.getCurrentTextColor());
		assertEquals(main.getString(R.string.WightTextGross), main.weightMessageView.getText().toString());
		assertTrue(main.zeroButton.isEnabled());
		scale.setReading("US,NT,+0012.60kg");
		Harness.pumpUntil(() -> "+0012.60kg".equals(main.weightView.getText().toString()));
		assertEquals(main.getResources().getColor(R.color.black), main.weightView.getCurrentTextColor());
		assertEquals(main.getString(R.string.WightTextNet), main.weightMessageView.getText().toString());
		scale.setReading("OL,GS,+9999.99kg");
		Harness.pumpUntil(() -> "Over Load...".equals(main.weightView.getText().toString()));
		assertEquals(main.getResources().getColor(R.color.red), main.weightView.getCurrentTextColor());

		scale.stop();
		// Once the scale stops, the weight text is emptied and zero is disabled.
		Harness.pumpUntil(() -> main.weightView.getText().length() == 0);
		assertFalse(main.zeroButton.isEnabled());
	}

	@Test
	public void aScaleThatCannotBeReachedReportsALinkTimeout() throws Exception
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.tcpSeriverTable);
		main.database.insert(MyDataBase.tcpSeriverTable, new String[] { "9200", "0", "true" });
		main.database.recreateTable(MyDataBase.tcpScaleTable);
		// Port 1 never answers, so after 200 ms the pick ends in "Scale Link Timeout" with an
		// empty label and zero disabled.
		main.database.insert(MyDataBase.tcpScaleTable, new String[] { "127.0.0.1", "1", "" });
		main.loadScaleAddresses();
		Harness.pick(main, main.scaleListButton, 0);
		Harness.idle(200);
		assertEquals("Scale Link Timeout", ShadowToast.getTextOfLatestToast());
		assertEquals("", main.scaleLabelView.getText().toString());
		assertFalse(main.zeroButton.isEnabled());
	}

	@Test
	public void discoveryFirstEndsTheTcpServersClient() throws Exception
	{
		TcpServerThread server = new TcpServerThread();
		// The server is built without Main, its socket and 64-byte buffer set directly; the loop
		// then waits up to 300 × 10 ms = 3 s for it to accept the client.
		server.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server.buffer = new byte[64];
		server.start();
		Socket client = new Socket(InetAddress.getLoopbackAddress(), server.serverSocket.getLocalPort());
		for (int i = 0; i < 300 && !TcpServerThread.isConnected; i++)
			Thread.sleep(10);
		assertTrue(TcpServerThread.isConnected);
		Thread.sleep(50);

		DeviceLink link = new DeviceLink();
		link.tcpServerThread = server;
		// startUdpListen(0) is expected to end the server's client before it returns, so it runs
		// on a daemon thread that cannot keep the JVM alive, with a 5 s limit on the wait.
		Thread discovery = new Thread(() -> link.startUdpListen(0));
		discovery.setDaemon(true);
		discovery.start();
		discovery.join(5000);
		assertFalse(discovery.isAlive());
		assertFalse(TcpServerThread.isConnected);
		link.udpBroadcastThread.ds.close();
		client.close();
	}

	@Test
	public void eachReadReachesTheLinkAsItWasRead() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			DeviceLink link = new DeviceLink();
			link.connect("127.0.0.1", server.getLocalPort());
			Socket scale = server.accept();
			// a second line arrives before the first is handled
			scale.getOutputStream().write("ST,GS,+0012.50kg\r\n".getBytes());
			Thread.sleep(200);
			scale.getOutputStream().write("US,NT\r\n".getBytes());
			Thread.sleep(200);
			Harness.pumpUntil(() -> link.readCount > 0);
			int count = link.readCount;
			// readCount must equal the bytes of the first read only, so the later "US,NT" line is
			// neither merged into nor written over what the link had read when it was taken.
			assertEquals("ST,GS,+0012.50kg\r\n", new String(link.readBuffer(false), 0, count));
			link.disconnect();
			scale.close();
		}
	}
}
