/*
 * Holds the shared state of one BLE scale connection in static fields and turns incoming
 * characteristic data into a pending Message plus display text. GattEventCallback hands each
 * notification either to parseFrame, for binary frames, or to appendReceived, for CRLF-separated
 * text lines. Both fill pendingMessage.what, arg1 and arg2 and update textBuffer, and parseFrame
 * also sets frameReady. Outgoing commands go through sendCommand, a small state machine (idle,
 * busy, wait-read, done) that the write and read callbacks advance and that CommandTimeoutTask
 * resets after 5 × commandDelayMs. The UART write helpers use gatt and ConnectionManager's
 * characteristics, so service discovery has to have run before they are called.
 */
package tw.torsarix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

public final class BleState {

	public static boolean readyFlag;
	public static boolean lockFlag;
	public static boolean activeFlag;

	Handler handler = null;
	public static Message pendingMessage;

	public static int signFlag;
	public static int digitCount;
	public static int unitMode;
	public static int tareFlag;

	public static int state = 0;
	public static Byte lastCommand = -1;

	public static boolean servicesReady = false;
	/**
	 * Command cycle: stateIdle 0 becomes stateBusy after a successful write, stateWaitRead in
	 * onCharacteristicWrite, and stateDone once onCharacteristicRead handles a reply. sendCommand
	 * then consumes stateDone and returns to idle.
	 */
	public static int stateIdle = 0, stateBusy = 1, stateWaitRead = 2, stateDone = 3;

	/**
	 * Sizes the per-channel line buffers and the scan address and name slots alike, so channel
	 * indexes and scan slots run from 0 to 5.
	 */
	public static int bufferSize = 6;
	public static String[] lineBuffers = new String[bufferSize];
	public static String[] resultBuffers = new String[bufferSize];
	private String[] partialLines = new String[bufferSize];
	public static int channelIndex;
	public static String lastReadText;
	public static int rawCount;
	public static int auxCount;
	public static int noiseCounter;
	public static boolean disconnectedFlag;
	public static boolean pendingFlag;
	public static boolean servicesReadyFlag = false;
	public static boolean connectingFlag = false;
	public static int connectionState = BluetoothGatt.STATE_DISCONNECTED;
	public static BluetoothDevice device = null;
	public static BluetoothGatt gatt;

	public static UUID serviceUuid;
	public static int commandDelayMs = 50;
	public static String textBuffer = "";
	public static String uuidText;

	public static boolean frameReady;

	// Scan bookkeeping: one slot per device, bufferSize slots, shared by both scanners.
	public static String[] addresses = new String[bufferSize];
	public static String[] names = new String[bufferSize];
	public static int selectedIndex;
	public static boolean scanFlag;
	public static BluetoothDevice currentDevice;
	public static boolean matched;
	public static int rssi;
	// The scale chosen in Main: scanning with scanFlag off connects to this address.
	public static String targetAddress;
	public static boolean targetFound;
	public static boolean targetConnectable;

	/**
	 * new Handler() binds to the calling thread's Looper, so the instance has to be created on a
	 * thread that has one, normally the UI thread; timeoutTask is posted to this handler.
	 */
	public BleState() {
		if (handler == null) {
			handler = new Handler();
		}
	}

	/**
	 * Creates the shared message lazily, so callers that read arg2 or what before any data has
	 * arrived get a blank Message instead of null.
	 */
	public static Message getPendingMessage() {
		if (pendingMessage == null) {
			pendingMessage = new Message();
		}
		return pendingMessage;
	}

	public static void setLastCommand(byte b) {
		lastCommand = b;
	}

	/**
	 * Posted by sendCommand before each write, so a command whose reply never arrives still
	 * returns state to idle.
	 */
	final Runnable timeoutTask = new CommandTimeoutTask(this);

	/**
	 * Decodes a binary weight frame, which the caller has already recognised by frame[0] == 0x81
	 * and frame[1] == 8. Bytes 5 to 9 are the five displayed characters and frame[4] places the
	 * decimal point. frame[3] gives the flags: the low bits of what are 1 or 2 from bit 0x10, 0x10
	 * or 0x20 is added from bit 0x08, and arg2 is built from bits 0x02 and 0x20.
	 */
	public static void parseFrame(int channel, byte[] frame) {
		StringBuffer text = new StringBuffer();
		byte[] digits = new byte[5];
		if (pendingMessage == null) {
			pendingMessage = new Message();
		}
		// The frame must be at least 10 bytes long, otherwise arraycopy throws.
		System.arraycopy(frame, 5, digits, 0, 5);
		text.append(new String(digits, 0, 5));
		// Bits 0x01 to 0x20 of frame[4] map to insert positions 5 down to 0. For example frame[4]
		// = 0x04 hits bit 4 at dotIndex 3, so "12345" becomes "123.45".
		int bit = 1;
		int dotIndex = 5;
		while (bit < 64) {
			if ((frame[4] & bit) == bit) {
				text.insert(dotIndex, '.');
			}
			bit <<= 1;
			dotIndex -= 1;
		}
		text.append((frame[2] & 0x20) == 32 ? "" : "");
		// Example: frame[3] = 0x18 sets both bits, giving what = 1 | 0x10 = 0x11. frame[3] = 0x00
		// gives 2 | 0x20 = 0x22.
		if ((frame[3] & 0x10) == 16) {
			pendingMessage.what = 1;
		} else {
			pendingMessage.what = 2;
		}
		if ((frame[3] & 0x08) == 8) {
			pendingMessage.what = pendingMessage.what | 0x10;
		} else {
			pendingMessage.what = pendingMessage.what | 0x20;
		}

		// arg2 bit 0 copies frame[3] bit 0x02. Bit 0x02 of arg2 is set when frame[3] bit 0x20 is
		// clear, and KeypadClickListener's power key tests exactly that bit.
		if ((frame[3] & 0x02) == 2) {
			pendingMessage.arg2 = 1;
		} else {
			pendingMessage.arg2 = 0;
		}
		if ((frame[3] & 0x20) == 0) {
			pendingMessage.arg2 = pendingMessage.arg2 | 0x02;
		}
		// textBuffer and arg1 are written before frameReady is raised, so a reader that sees
		// frameReady true finds this frame's text.
		textBuffer = text.toString();
		pendingMessage.arg1 = channel;
		frameReady = true;
	}

	/**
	 * onServicesDiscovered looks up the scale service with this UUID, so it has to be set before
	 * the connection reaches discovery.
	 */
	public static void setServiceUuid(String s) {
		serviceUuid = ConnectionManager.uuidFromShort(s);
	}

	/**
	 * Writes raw bytes to the notify characteristic. It returns true only when both setValue and
	 * the queued GATT write succeed; otherwise it logs and returns false. A null gatt or
	 * characteristic throws.
	 */
	public static boolean writeUartBytes(byte[] abyte) {
		boolean flag = false;
		if (ConnectionManager.notifyCharacteristic.setValue(abyte)
				&& gatt.writeCharacteristic(ConnectionManager.notifyCharacteristic)) {
			flag = true;
		} else {
			Log.e("Device", "write UART command failed!");
		}
		return flag;
	}

	/**
	 * Replaces the shared message instead of clearing it, which drops every what and arg flag at
	 * once.
	 */
	public static void resetBuffers() {
		pendingMessage = new Message();
		textBuffer = "";
	}

	/**
	 * String counterpart of writeUartBytes, writing to the same characteristic with the same
	 * return rule.
	 */
	public static boolean writeUartString(String s) {
		boolean flag = false;

		if (ConnectionManager.notifyCharacteristic.setValue(s)
				&& gatt.writeCharacteristic(ConnectionManager.notifyCharacteristic)) {
			flag = true;
		} else {
			Log.e("Device", "write UART command failed!");
		}
		return flag;
	}

	/**
	 * Flags bytes 0x00–0x09 and 0x10–0x1f. 0x0a–0x0f, including LF and CR, pass. Bytes of 0x80 and
	 * above are negative as Java bytes, so they pass too.
	 */
	private static boolean containsControlByte(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] >= 0x00 && bytes[i] <= 0x09)
				return true;
			if (bytes[i] >= 0x10 && bytes[i] <= 0x1f)
				return true;
		}
		return false;
	}

	/**
	 * Appends a chunk to channel i's partial text and splits it on CRLF. A complete line exists
	 * only once the split yields at least two pieces, and lines[1] is then the line that follows a
	 * CRLF. The value after the last comma goes to textBuffer. The last piece is kept plus a CRLF,
	 * so the next chunk's text lands at lines[1] on the following call.
	 */
	public final void appendReceived(int i, String s) {
		if (pendingMessage == null) {
			pendingMessage = new Message();
		}
		partialLines[i] = partialLines[i] + s;
		String lines[] = partialLines[i].split("\r\n");
		// No CRLF yet: the text stays buffered, unless it has grown past 100 characters, in which
		// case it is dropped and what = 15 reports it.
		if (lines.length <= 1 || lines.length >= 100) {
			if (partialLines[i].length() > 100) {
				pendingMessage.what = 15;
				partialLines[i] = "";
			}
			return;
		}
		// A control byte in the line marks it as garbage (what = 14) and discards all buffered
		// text for the channel.
		if (containsControlByte(lines[1].getBytes())) {
			pendingMessage.what = 14; // unknow char !
			partialLines[i] = "";
			return;
		}
		// A line under 15 characters is left buffered untouched, and the next chunk is appended to
		// it.
		if (lines[1].length() < 15) {
			return;
		}
		try {
			pendingMessage.what = 0;
			String value = "";
			String data = lines[1];
			// When the line ends in two spaces, the value is the text between the last comma and
			// those spaces. For example "AB,CD,+0012.5  " yields "+0012.5".
			String lastData = data.substring(data.length() - 2,data.length());
			if (lastData.equals("  ")) {
				if (data.indexOf(value) > 0) {
					value = data.substring(data.lastIndexOf(",") + 1,data.length() - 2);
				} else {
					value = data.substring(data.lastIndexOf(",") + 1,data.length() - 2);
					value += "";
				}
				textBuffer = value;
			} else {
				// Without trailing spaces the value runs from after the last comma to the end, and
				// the nested check may strip its dots.
				value = data.substring(data.lastIndexOf(",") + 1,data.length());
				textBuffer = value;
				if (value.indexOf("") != -1) {
					if (value.indexOf(".") != -1) {
						value = value.replace(".", "");
						textBuffer = value;
					}
				}
			}
			if (data.indexOf("") != -1) {
				pendingMessage.what = 1;
			} else {
				if (data.indexOf("") != -1) {
					pendingMessage.what = 2;
				} else {
					if (data.indexOf("") != -1) {
						pendingMessage.what = 3;
					} else {
						pendingMessage.what = 4;
					}
				}
			}
			boolean hasStable = (data.indexOf("") != -1)
					|| (data.indexOf("") != -1);
			if (hasStable) {
				pendingMessage.what |= 0x10;
			} else {
				hasStable = (data.indexOf("") != -1)
						|| (data.indexOf("") != -1);
				if (hasStable) {
					pendingMessage.what |= 0x20;
				} else {
					hasStable = (data.indexOf("") != -1)
							|| (data.indexOf("") != -1);
					if (hasStable) {
						pendingMessage.what |= 0x30;
					} else {
						pendingMessage.what |= 0x40;
					}
				}
			}
			// arg1 records which channel the decoded line came from.
			pendingMessage.arg1 = i;
			if (disconnectedFlag) {
				partialLines[i] = lines[lines.length - 1] + "\r\n";
				return;
			}
			// Keeping only the last split piece followed by CRLF means that the next split puts
			// newly arriving text at lines[1].
			partialLines[i] = lines[lines.length - 1] + "\r\n";
			return;
		} catch (Exception e) {
			Log.d("Device", e.toString());
		}
	}

	/**
	 * When idle, arms the timeout and writes the command to writeCharacteristic, moving to busy
	 * only if the write was queued. When done, it disarms the timeout, returns stateDone once and
	 * drops back to idle. In busy or wait-read it sends nothing and returns the current state, so
	 * callers poll until they see stateDone.
	 */
	public final int sendCommand(byte[] abyte) {
		if (state == stateIdle) {
			handler.postDelayed(timeoutTask, 5 * commandDelayMs);
			if (ConnectionManager.writeCharacteristic.setValue(abyte)
					&& gatt.writeCharacteristic(ConnectionManager.writeCharacteristic)) {
				state = stateBusy;
			} else {
				Log.e("Device", "write Commend failed!");
				state = stateIdle;
			}
		} else if (state == stateDone) {
			state = stateIdle;
			handler.removeCallbacks(timeoutTask);
			return stateDone;
		}
		return state;
	}

	/**
	 * The GATT callback holds this instance so it can call appendReceived on it.
	 */
	public final BluetoothGattCallback gattCallback = new GattEventCallback(this);
}
