/*
 * Receives Android GATT events for the connection held in BleState.gatt and drives BleState's data
 * and command flow. A successful connect starts service discovery. Discovery stores three
 * characteristics in ConnectionManager and enables notifications on one of them. Notifications go
 * to parseFrame or appendReceived. A successful command write triggers a read, and the reply sets
 * BleState's scale status fields and marks the command done. A disconnect raises disconnectedFlag
 * and clears servicesReady.
 */
package tw.torsarix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

final class GattEventCallback extends BluetoothGattCallback {
	final BleState owner;

	GattEventCallback(BleState callback) {
		owner = callback;
	}

	public final void onCharacteristicChanged(
			BluetoothGatt bgatt,
			BluetoothGattCharacteristic bluetoothgattcharacteristic) {
		// Data from any GATT other than the current one shuts that connection down, so only
		// BleState.gatt delivers readings.
		if (!bgatt.equals(BleState.gatt)) {
			bgatt.disconnect();
			bgatt.close();
			return;
		} else {
			if (bluetoothgattcharacteristic.equals(ConnectionManager.notifyCharacteristic) && BleState.connectionState == BluetoothProfile.STATE_CONNECTED) {
				int i = -1;
				int k = -1;
				byte[] bData = bluetoothgattcharacteristic.getValue();
				// Cleared for every notification, so frameReady reflects only whether the latest
				// chunk was a binary frame.
				BleState.frameReady = false;
				// 129 is 0x81. Binary frames go straight to parseFrame, and anything else is
				// treated as text.
				if ((bData[0] & 0xff) == 129 && bData[1] == 8) {
					BleState.parseFrame(BleState.channelIndex, bData);
					return;
				} else {
					String sData = new String(bData);
					if (sData.indexOf("") != -1)
						k = sData.indexOf("");
					if (sData.indexOf("") != -1)
						k = sData.indexOf("");
					if (sData.indexOf("") != -1)
						k = sData.indexOf("");
					if (sData.indexOf("\r") != -1)
						i = sData.indexOf("\r");
					// Text is passed on only when a marker position k exists and comes before the
					// carriage return. The noise counter is reset for it.
					if (k != -1 && i != -1 && i > k) {
						BleState.noiseCounter = 0;
						owner.appendReceived(BleState.channelIndex, sData);
						return;
					} else {
						// A chunk with neither a marker nor a CR counts as noise, and more than 10
						// such chunks set what = 15. A chunk with only one of the two is ignored
						// and leaves the counter unchanged.
						if (k == -1 && i == -1) {
							BleState.noiseCounter += 1;
							if (BleState.noiseCounter > 10) {
								if (BleState.pendingMessage == null)
									BleState.pendingMessage = new Message();
								BleState.pendingMessage.what = 15;
								return;
							} else
								return;
						}
						return;
					}
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Handles the reply read back after a command. Replies start with 0x9a, and bytes 1 and 2
	 * select the reply type. Example status reply with received[3] = 0x28: bit 0x08 and bit 0x20
	 * give unitMode 2, and signFlag and tareFlag become 0.
	 */
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		if (!gatt.equals(BleState.gatt)) {
			return;
		}
		if (characteristic.equals(ConnectionManager.writeCharacteristic)
				&& BleState.connectionState == BluetoothGatt.STATE_CONNECTED) {
			byte[] received = characteristic.getValue();
			// The text reply takes 17 bytes starting at offset 3, so that reply has to be at least
			// 20 bytes long.
			byte[] receivedText = new byte[17];
			String receivedBuf = "";
			if (received[0] == (byte) 0x9a) {
				if (received[1] == 0x03 && received[2] == 0x05) {
					BleState.digitCount = received[4] & 0x0f;
					if ((received[3] & 0x10) > 0)
						BleState.signFlag = 1;
					else
						BleState.signFlag = 0;
					if ((received[3] & 0x08) == 0)
						BleState.unitMode = 0;
					else if ((received[3] & 0x20) > 0)
						BleState.unitMode = 2;
					else
						BleState.unitMode = 1;
					if ((received[3] & 0x04) > 0)
						BleState.tareFlag = 1;
					else
						BleState.tareFlag = 0;
				} else if (received[1] == 0x12 && received[2] == 0x04) {
					System.arraycopy(received, 3, receivedText, 0,
							receivedText.length);
					receivedBuf = new String(receivedText);
					BleState.lastReadText = receivedBuf;
				} else if (received[1] == 0x01 && received[2] == 0x04) {
					BleState.lastReadText = receivedBuf;
				} else if (received[1] == 0x02 && received[2] == 0x47) {
					// Command acknowledgement: byte 3 is stored as lastCommand.
					BleState.setLastCommand(received[3]);
					BleState.state = BleState.stateDone;
				} else {
					// unknown reply: leave the command state as it is
					return;
				}
				// Every recognised reply type completes the command, which lets sendCommand return
				// stateDone on its next call.
				BleState.state = BleState.stateDone;
			}
		}
	}

	public final void onCharacteristicWrite(BluetoothGatt bgatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Insufficient-authentication and insufficient-encryption results leave the command state
		// as it is. Any other failure frees it to idle at once instead of waiting for the timeout.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
				Log.d("Device", "write insufficent auth, wait for auth");
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
				Log.d("Device", "write insufficent encrypt");
			else
				BleState.state = BleState.stateIdle;
			return;
		}

		if (characteristic.equals(ConnectionManager.notifyCharacteristic))
			Log.d("Device", "write success");
		// A successful command write is followed by a read of the same characteristic.
		// onCharacteristicRead then parses the reply and sets stateDone.
		if (characteristic.equals(ConnectionManager.writeCharacteristic)) {
			Log.d("Device", "write Commend OK");
			BleState.state = BleState.stateWaitRead;
			BleState.gatt
					.readCharacteristic(ConnectionManager.writeCharacteristic);
		}
		if (characteristic.equals(ConnectionManager.readCharacteristic))
			Log.d("Device", "write Name OK");
	}

	public final void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// Only the current GATT may update connectionState, and GATT_FAILURE reports are ignored.
		if (gatt == BleState.gatt && status != BluetoothGatt.GATT_FAILURE)
			BleState.connectionState = newState;

		Log.d("123", "=====>" + newState + "<<" + gatt.getDevice() + "\n");

		// Connected with success: service discovery is started, and onServicesDiscovered finishes
		// the setup.
		if (BleState.connectionState == BluetoothProfile.STATE_CONNECTED
				&& status == BluetoothGatt.GATT_SUCCESS) {
			Log.i("Device", "Connected to GATT server.");

			gatt.discoverServices();
			return;
		}

		// A disconnect marks the link down and clears servicesReady, so the data path needs a
		// fresh discovery after reconnecting.
		if (BleState.connectionState == BluetoothProfile.STATE_DISCONNECTED
				&& BleState.gatt != null) {
			Log.i("Device",
					"Disconnected from GATT server ." + gatt.getDevice());
			BleState.connectionState = BluetoothProfile.STATE_DISCONNECTED;
			BleState.disconnectedFlag = true;
			BleState.servicesReady = false;
		}
	}

	/**
	 * Only logs the result of enabling notifications. No state changes here.
	 */
	public final void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.d("Device", "write description success");
		} else {
			Log.d("Device", "on descriptor write status = " + status);
			if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
				Log.d("Device", "");
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
				Log.d("Device", "insufficient encryption...");
			else
				Log.d("Device", "RECONNECT!!");
		}
	}

	/**
	 * Looks up the scale service by BleState.serviceUuid. Characteristics are stored before
	 * notifications are enabled, because writeUart* and the read handler depend on them.
	 * servicesReady is set once the descriptor write has been issued.
	 */
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			return;
		}
		BluetoothGattService gattService = gatt
				.getService(BleState.serviceUuid);
		if (gatt.equals(BleState.gatt) && gattService != null) {
			ConnectionManager.notifyCharacteristic = gattService
					.getCharacteristic(ConnectionManager.uartNotifyUuidCopy);
			ConnectionManager.writeCharacteristic = gattService
					.getCharacteristic(ConnectionManager.statusUuid);
			ConnectionManager.readCharacteristic = gattService
					.getCharacteristic(ConnectionManager.uartTxUuidCopy);
			gatt.setCharacteristicNotification(
					ConnectionManager.notifyCharacteristic, true);
			BluetoothGattDescriptor descriptor = ConnectionManager.notifyCharacteristic
					.getDescriptor(UUID
							.fromString(ConnectionManager.clientConfigUuid));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			BleState.servicesReady = true;
			return;
		}
		Log.d("Device", "onServicesDiscovered received: " + status);
	}
}
