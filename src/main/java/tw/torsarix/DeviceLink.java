/*
 * Manages one TCP connection to a device and answers Wi-Fi queries. connect opens the socket and
 * starts a SocketReader, whose chunks arrive through ConnectionHandler in buffer and readCount;
 * readBuffer hands each chunk out once, and parseStatus or parseFrame decode it into state, or
 * into weight and lastMessage. send writes to the stream and can reconnect first. The Wi-Fi
 * methods use the WifiManager that initWifi stores, so initWifi must run before them.
 */
package tw.torsarix;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public final class DeviceLink
{
	private ServerSocket serverSocket;
    protected Socket socket = new Socket();// 连接套接字
    String host;			// 主机的IP
    int port;				// IP的端口号
    OutputStream os;		// 输出流
    byte[] buffer = new byte[1024];	// 数据缓存区
    
    SocketReader socketReader = null; // Socket读取线程变量
    TcpServerThread tcpServerThread = null;
    UdpBroadcastThread udpBroadcastThread = null;
    
    public InetAddress address = null;		// 连接设备的IP地址
    public boolean isConnected = false; 	// 设备连接状态
    public boolean connectFailed = false;	// 是否连接失败
    int readCount;						// 读取数据数量
    public int idleState = 999;	// 空闲状态码
    /**
     * idleState means no result yet; any other value is used as an index into the error message
     * array.
     */
    public int state = idleState;	// 当前状态码, 对应错误信息数组的下标
    
    private WifiManager wifiManager; //wifi管理
    private WifiInfo wifiInfo;	//获取wifi连接后的相关信息
    private List<ScanResult> scanResult;	//周围wifi信息
    private List<WifiConfiguration> wifiConfiguration;  //已知的wifi信息
    private final int listenPort = 8899;
    private String currentAddress = "";
    public Message lastMessage;
    public String weight;
    private byte[] receiveBuffer = new byte[1024];
    private String rxBuffer = "";
    public String falseLabel="False", trueLabel="True";
    
    /**
     * Returns true at the first byte from 0x00 to 0x09 or 0x10 to 0x1F; negative bytes (above
     * 0x7F) are skipped, and 0x0A to 0x0F, which include line feed and carriage return, never
     * match.
     */
    private static boolean isControlChar(byte[] cByteArray) {
		for(int i=0;i<cByteArray.length;i++){
			if(cByteArray[i] < 0){
				continue;
			}else if(cByteArray[i] <= 0x9){
				return true;
			}else if(cByteArray[i] >= 0x10 && cByteArray[i] <= 0x1f){
				return true;
			}
		}
		return false;
	}
    /**
     * Closing the reader's socket unblocks its pending read so the thread ends; the flags are
     * reset even when no reader exists.
     */
    public final void disconnect() 
    {
    	if (socket != null && socketReader != null)
    	{
    		if (socketReader.socket != null)
    		{
    			try
    			{
    				socketReader.socket.close();
    			}
    			catch (IOException e) 
    			{	
    				e.printStackTrace();
    			}
    			socketReader.running = false;
    		}
    	}
    	isConnected = false;
    	connectFailed = false;
    }
    public final void enableWifi() 
    {
    	if(!wifiManager.isWifiEnabled()){
    		wifiManager.setWifiEnabled(true);
    	}
    }
    public final void disableWifi() 
    {
    	if(wifiManager.isWifiEnabled()){
    		wifiManager.setWifiEnabled(false);
    	}
    }
    public final void disconnectWifi()
    {
    	if(wifiManager.isWifiEnabled()){
    		wifiManager.disconnect();
    	}
    }
    public final int getWifiState(){
    	return wifiManager.getWifiState();
    }
    public final void initWifi(Context context)
    {
    	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	      wifiInfo = wifiManager.getConnectionInfo();
    }
    /**
     * Stops a running TCP server, then waits in a spin for TcpServerThread.isConnected to clear
     * before the UDP port is bound. Listening is flagged only once the port is bound.
     */
    public final void startUdpListen(int port)
    {
    	try 
    	{
			if(tcpServerThread != null)
			{
				tcpServerThread.stopServer();
			}
			// 等待TCP服务端释放当前客户端
			while(TcpServerThread.isConnected)
			{
			}
			udpBroadcastThread = new UdpBroadcastThread(receiveBuffer, new DatagramSocket(port));
			UdpBroadcastThread.setRunning(true);
			udpBroadcastThread.start();
		}
    	catch (IOException e) {
			e.printStackTrace();
		}
    }
    public final void scanWifi()
    {
    	wifiManager.startScan();
        scanResult = wifiManager.getScanResults();
        wifiConfiguration= wifiManager.getConfiguredNetworks(); //已经配置的wifi信息
        
    }
    public final String getBssid(){
    	return (wifiInfo == null) ? "NULL" : wifiInfo.getBSSID();
    }
    public final String getMacAddress(){
    	return (wifiInfo == null) ? "NULL" : wifiInfo.getMacAddress();
    }
    public final String getSsid(){
    	return (wifiInfo == null) ? "NULL" : wifiInfo.getSSID();
    }
    /**
     * getIpAddress keeps the first octet in the lowest byte, so octets are taken from low to high;
     * for example 0x0101A8C0 gives 192.168.1.1.
     */
    public final String getIpAddressText(){
    	if(wifiInfo == null) return "NULL";
    	int ipAddress = wifiInfo.getIpAddress(); //获取32位整型IP地址
    	
    	//返回字符串格式的IP地址
    	String ip = (ipAddress & 0xFF)+"."+
    				((ipAddress >> 8) & 0xFF)+"."+
    				((ipAddress >> 16) & 0xFF)+"."+
    				(ipAddress >> 24 & 0xFF);
    	return ip;
    }
    public final int getNetworkId(){
    	return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
    }
    public final int getLinkSpeed(){
    	return (wifiInfo == null) ? 0 : wifiInfo.getLinkSpeed();
    }
    public final int getRssi(){
    	return (wifiInfo == null) ? 0 : wifiInfo.getRssi();
    }
    public final String describeWifi(){
    	return (wifiInfo == null) ? "NULL" : wifiInfo.toString();
    }
    public final void setTarget(String address, int port)
    {
    	this.host = address; this.port = port;
    }
    
    // 创建一个Handler实例
    private Handler mHandler = new ConnectionHandler(this);
    /**
     * State 2 is set first when 5000 ms or more have passed since lastReceiveTime. A frame
     * starting FF 99 then overrides it by its third byte: 06 gives 0 and E1 to E5 give 1 to 5,
     * while any other third byte leaves the state as it is. For example FF 99 E3 gives state 3,
     * which InventoryUpdateTask uses as an index into its error messages.
     */
    public final void parseStatus(byte[] buffer)
    {
    	int temp = buffer[0] & 0xFF;
    	if(temp != 0) Log.d("DecodeForm", "DecodeForm" + String.valueOf(temp));
    	if(System.currentTimeMillis() - lastReceiveTime >= 5000)
    		state = 2;
    	if((buffer[0] & 0xFF) == 0xFF)
		{
			if((buffer[1] & 0xFF) == 0x99)
			{
				if((buffer[2] & 0xFF) == 6) state = 0;
				else if((buffer[2] & 0xFF) == 0xE1) state = 1;
				else if((buffer[2] & 0xFF) == 0xE2) state = 2;
				else if((buffer[2] & 0xFF) == 0xE3) state = 3;
				else if((buffer[2] & 0xFF) == 0xE4) state = 4;
				else if((buffer[2] & 0xFF) == 0xE5) state = 5;
				else return;
			}
    	}
    }
    public boolean sent = false;
    /**
     * With renew set, the link reconnects first and takes the new stream. The method returns true
     * only when the write finishes without an IOException, and false when no stream is open.
     */
    public final boolean send(byte[] sendText, boolean renew)
    {
    	try
    	{
    		if(renew)
    		{
    			disconnect();
    			connect(host, port);
    			this.os = socket.getOutputStream();
    		}
    		if(this.os != null) 
	    	{	
	    		os.write(sendText);
	    		return true;
	    	}
    		else
    			return false;
    	}
    	catch(IOException e) 
    	{
    		e.printStackTrace();
    		return false;
    	}
    }
    /**
     * Each chunk is returned at most once: readCount is set to -1, so later calls get a fresh
     * zeroed array until ConnectionHandler stores the next chunk. The array returned is the field
     * itself.
     */
    public final byte[] readBuffer(boolean disconnectAfter) 
    {
    	if(socketReader == null)
		{
			Arrays.fill(buffer, (byte)0x00);
			return new byte[1024];
		}
    	if(readCount > 0)
    	{
    		readCount = -1;
    		if(disconnectAfter)
    			disconnect();
	    	return buffer;
		}
    	else
    		return new byte[1024];
    }
    /**
     * Frames are joined in rxBuffer as CRLF-ended lines; lines[0] must contain ST, US or OL, and
     * lines[1] is the reading. The weight is the text after the last comma. When the line ends in
     * two spaces, they are cut and " J" is appended; otherwise dots are removed if the text holds
     * P. what puts status in the low nibble (ST 1, US 2, OL 3, else 4) and the kind in the high
     * nibble (NT 0x10, GS 0x20, TR 0x30, else 0x40). For example "ST,GS,+0001.23kg" gives 0x21 and
     * weight "+0001.23kg".
     */
    public final void parseFrame(byte[] buffer)
    {
    	if(lastMessage == null) lastMessage = new Message();
    	String frame = new String(buffer).trim();
    	if(frame.length() > 1) //非空白符
    		rxBuffer += frame + "\r\n";
    	String[] lines = rxBuffer.split("\r\n");
    	if(lines.length > 1 && lines.length < 100)
    	{
    		boolean valid = false;
    		// A control byte in the reading line discards everything buffered and reports code 14.
    		if(isControlChar(lines[1].getBytes()))
    		{
    			lastMessage.what = 14;
    			rxBuffer = "";
    			return;
    		}
    		String header = lines[0];
    		if(header.indexOf("ST") != -1) valid = true;
    		if(header.indexOf("US") != -1) valid = true;
    		if(header.indexOf("OL") != -1) valid = true;
    		if(valid)
    		{
    			try
    			{
    				lastMessage.what = 0;
    				String content = lines[1];
    				if(content.substring(content.length() - 2, content.length()).equals("  "))
    				{
    					weight = content.substring(content.lastIndexOf(",") + 1, content.length() - 2) + " J";
    				}
    				else
    				{
	    				weight = content.substring(content.lastIndexOf(",") + 1, content.length());
	    				if(weight.indexOf("P") != -1 && weight.indexOf(".") != -1)
	    					weight = weight.replace(".", "");	
    				}
    				if(content.indexOf("ST") != -1) lastMessage.what = 1;
    				else if(content.indexOf("US") != -1) lastMessage.what = 2;
    				else if(content.indexOf("OL") != -1) lastMessage.what = 3;
    				else lastMessage.what = 4;
    				if(content.indexOf("NT") != -1) lastMessage.what |= 0x10;
    				else if(content.indexOf("GS") != -1) lastMessage.what |= 0x20;
    				else if(content.indexOf("TR") != -1) lastMessage.what |= 0x30;
    				else lastMessage.what |= 0x40;
    				lastMessage.arg1 = 0;
    				
    				// Keeping the last line makes it lines[0], the header that is tested, when the
    				// next frame arrives.
    				rxBuffer = lines[lines.length - 1] + "\r\n";
    			}
    			catch(Exception ex)
    			{
    				// A content line shorter than 2 characters throws above. The same carry-over
    				// applies and lastMessage.what stays 0.
    				rxBuffer = lines[lines.length - 1] + "\r\n";
    			}
    		}
    		else
    		{
    			rxBuffer = lines[lines.length - 1] + "\r\n";
    		}
    		return;
    	}
    	else if(rxBuffer.length() > 100)
    	{
    		// Reached when there is a single buffered line, or 100 or more lines, and the text is
    		// over 100 characters; the buffer is dropped and code 15 is reported.
    		rxBuffer = "";
    		lastMessage.what = 15;
    	}
    }
    /**
     * Set by InventoryUpdateTask after a successful send; parseStatus measures its 5000 ms timeout
     * from this time.
     */
    public long lastReceiveTime = 0;
    public final void connect(String host, int port)
    {    	
    	this.host = host;
    	this.port = port;
    	// A closed Java socket cannot be reused, so a fresh one replaces it; an open socket is
    	// reused as it is.
    	if(socket.isClosed())
    	{
    		socket = new Socket();
    	}
    	try
    	{
			// 连接到主机, 超时2秒
			socket.connect(new InetSocketAddress(this.host, this.port), 2000);
			isConnected = true;
			connectFailed = false;
			this.os = socket.getOutputStream();
			// Each successful connect starts a new reader thread, which posts through mHandler
			// into buffer and readCount.
			socketReader = new SocketReader(mHandler, socket);
			socketReader.start(); //启动Socket线程
	    }
    	catch (IOException e) 
    	{	
    		isConnected = false;
    		connectFailed = true;
    		socket = new Socket();
    	}
    }
    
    public DeviceLink(){}
}
