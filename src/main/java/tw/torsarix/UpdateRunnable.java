/*
 * Refreshes the Main scale screen on each poll tick. It reads weight either from the BLE scanner's
 * shared state or from the TCP scale link, chosen by useTcpScale. A message code packs the text
 * style in its low four bits and the weight mode in its high four bits. If a computer link exists,
 * a non-idle link state is shown as a toast and may record an order. The link is then reset, so
 * each result is handled once.
 */
package tw.torsarix;

import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Poll tick for the scale display. Each run reposts itself after 100 ms until the TCP scale link
 * times out while disconnected.
 */
final class UpdateRunnable implements java.lang.Runnable {
	final tw.torsarix.Main activity;

	UpdateRunnable(tw.torsarix.Main activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		// Returning here also skips the repost at the end, so a cleared handler stops the polling
		// loop.
		if (activity.pollHandler == null)
			return;

		// Live data is shown only in BLE mode 2, or with TCP when the TCP scale link is connected.
		// Otherwise the screen is reset only in mode 0 or on a disconnected TCP link. Other modes
		// leave it as it is.
		if (BleScanner.state.connectionState != BluetoothProfile.STATE_CONNECTED
				&& ((!activity.useTcpScale) || (!activity.tcpScaleLink.isConnected))) {
			// For example, a BLE state of STATE_CONNECTING without TCP fails both tests, so
			// buttons and labels stay unchanged.
			if (BleScanner.state.connectionState == BluetoothProfile.STATE_DISCONNECTED
					|| ((activity.useTcpScale) && (!activity.tcpScaleLink.isConnected))) {

				activity.zeroButton.setEnabled(false);
				activity.tareButton.setEnabled(false);
				activity.netButton.setEnabled(false);
				activity.zeroButton.setText(
						activity.getResources().getString(R.string.ZeroKey));
				activity.tareButton.setText(
						activity.getResources().getString(R.string.TareKey));
				activity.netButton.setVisibility(View.VISIBLE);
				activity.powerKeyButton.setVisibility(View.GONE);
				activity.modeKeyButton.setVisibility(View.GONE);
				activity.holdKeyButton.setVisibility(View.GONE);
				activity.functionKeyButton.setVisibility(View.GONE);
				activity.batteryView.setVisibility(View.GONE);
				activity.sendButton.setEnabled(false);
				activity.sampleButton.setEnabled(false);
				activity.productLabel.setText(null);
				activity.productLabel.setHint(R.string.ProductSelect1);
				activity.vendorLabel.setText(null);
				activity.vendorLabel.setHint(R.string.VendorSelect1);
				// Clearing the status and selections makes the user pick vendor, product and scale
				// again after a reconnect.
				activity.scaleStatusText = "";
				activity.weightView.setText("");
				activity.clearLabelEntry();
				activity.scaleLabel = null;
				activity.vendorIndex = activity.noSelection;
				activity.productIndex = activity.noSelection;
				activity.scaleIndex = activity.noSelection;
			}
		} else {
			activity.zeroButton.setEnabled(true);
			activity.tareButton.setEnabled(true);
			activity.netButton.setEnabled(true);

			Message message;
			String buffer;
			if (activity.useTcpScale) {
				// lastMessage and weight are read only after parseFrame has handled the freshly
				// read buffer.
				activity.tcpScaleLink.parseFrame(activity.tcpScaleLink.readBuffer(false));
				message = activity.tcpScaleLink.lastMessage;
				buffer = activity.tcpScaleLink.weight;
			} else {
				message = BleScanner.state.pendingMessage;
				buffer = BleScanner.state.textBuffer;
			}

			// The weight text is set before the switch because cases 3 and 15 overwrite it and
			// unknown codes keep it.
			activity.weightView.setText(buffer);

			// Example: what = 0x21 gives low nibble 1 (white weight text) and high nibble 0x20 =
			// 32 (gross label).
			if (message != null) {
				// low four bits select how the weight is shown
				switch (message.what & 0x0f) {
					case 1:
						activity.weightView.setTextColor(activity.getResources()
								.getColor(R.color.white));

						activity.weightView.setText(buffer);

						break;

					case 3:
						activity.weightView.setTextColor(activity.getResources()
								.getColor(R.color.red));
						activity.weightView.setText("Over Load...");

						break;

					// The text colour is not set here, so it stays as the previous tick left it.
					case 15:
						activity.weightView.setText("Baudrate Set");

						break;

					case 2:
						activity.weightView.setTextColor(activity.getResources()
								.getColor(R.color.black));

						activity.weightView.setText(buffer);

						break;
				}

				String textBuffer;

				// high four bits select the weight mode label
				switch (message.what & 0xf0) {
					// 48 is 0x30, the high-nibble value for tare.
					case 48:
						textBuffer = activity.getResources().getString(R.string.TareKey);
						break;

					case 16:
						textBuffer = activity.getResources().getString(
								R.string.WightTextNet);
						break;

					case 32:
						textBuffer = activity.getResources().getString(
								R.string.WightTextGross);
						break;

					// Unknown high nibbles keep the previous mode label instead of clearing it.
					default:
						textBuffer = activity.weightMessageView.getText().toString();
						break;
				}

				activity.weightMessageView.setText(textBuffer);
			}

			if (activity.computerLink != null) {
				activity.sendButton.setEnabled(true);
				activity.sampleButton.setEnabled(true);
				// The status reply is parsed only after something was sent, so the state does not
				// change between sends.
				if (activity.computerLink.sent)
					activity.computerLink.parseStatus(activity.computerLink.readBuffer(false));

				if (activity.computerLink.state != activity.computerLink.idleState) {
					String[] message2;
					message2 = activity.getResources().getStringArray(
							R.array.ErrorMessage);
					// state indexes the ErrorMessage array, so it must stay within that
					// array's length.
					activity.toast = Toast.makeText(activity.getApplicationContext(),
							message2[activity.computerLink.state], Toast.LENGTH_LONG);
					activity.toast.setGravity(Gravity.CENTER, 0, 0);
					activity.toast.show();

					// State 2 records falseLabel and state 0 records trueLabel; any other non-idle
					// state only shows its toast.
					if (activity.computerLink.state == 2)
						activity.recordOrder(activity.computerLink.falseLabel);
					else if (activity.computerLink.state == 0)
						activity.recordOrder(activity.computerLink.trueLabel);

					// Resetting state, disconnecting and clearing sent ensures the next tick does
					// not show the same toast again.
					activity.computerLink.state = activity.computerLink.idleState;
					activity.computerLink.disconnect();
					activity.computerLink.sent = false;
				}
			}

			// frameReady is read from the BLE state even in TCP mode, but the key layout below
			// changes only for BLE.
			if (BleScanner.state.frameReady) {
				if (!activity.useTcpScale) {
					activity.zeroButton.setText(activity.getResources().getString(
							R.string.ZeroKey) + "/\u2192");
					activity.tareButton.setText(activity.getResources().getString(
							R.string.TareKey) + "/\u21b5");
					activity.netButton.setVisibility(View.GONE);
					activity.powerKeyButton.setVisibility(View.VISIBLE);
					activity.modeKeyButton.setVisibility(View.VISIBLE);
					activity.holdKeyButton.setVisibility(View.VISIBLE);
					activity.functionKeyButton.setVisibility(View.VISIBLE);
					activity.batteryView.setVisibility(View.VISIBLE);

					try {
						// If message is null, this dereference throws and the catch leaves the
						// battery icon unchanged. Bit 0 of arg2 set selects the empty icon.
						if ((message.arg2 & 0x01) == 1)
							activity.batteryView.setImageResource(R.drawable.batter2non);
						else
							activity.batteryView
									.setImageResource(R.drawable.batter2full);
					} catch (Exception ex) {
						// pass
					}
				}
			}
		}

		// After a timeout the tick is not reposted, so polling stays stopped until other code
		// posts pollRunnable again.
		if (activity.tcpScaleLink.connectFailed && !activity.tcpScaleLink.isConnected) {
			Toast.makeText(activity.getApplicationContext(),
					"Scale Link Timeout", Toast.LENGTH_LONG).show();
			activity.scaleLabel = "";
			activity.scaleLabelView.setText(activity.scaleLabel);
		} else
			activity.pollHandler.postDelayed(activity.pollRunnable, 100);

	}
}
