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
	 * Runs on the handler's thread. It passes the reader's byte count and its shared buffer to the
	 * link.
	 */
	@Override
	public final void handleMessage(Message msg)
	{
		link.readCount = msg.arg1;
		link.buffer = (byte[])msg.obj;
		SocketReader.resetLastCount();
	}

}
