package tw.torsarix;

import android.os.Handler;
import android.os.Message;

final class ConnectionHandler extends Handler {

	private final DeviceLink link;

	ConnectionHandler(DeviceLink link) {
		super();
		this.link = link;
	}

	/**
	 * Runs on the handler's thread. It passes the reader's byte count and its copy of the bytes to the
	 * link; a count of -1, the end of the stream, only marks the link closed by the other side.
	 */
	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.arg1 < 0) { link.isConnected = false; return; }
		link.readCount = msg.arg1;
		link.buffer = (byte[])msg.obj;
		SocketReader.resetLastCount();
	}

}
