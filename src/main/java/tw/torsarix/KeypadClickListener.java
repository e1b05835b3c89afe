/*
 * Handles Main's on-screen scale keys and sends each key's command either over BLE or, when
 * Main.useTcpScale is set, through Main's TCP link. When the last notification was a binary frame,
 * commands go as bytes via writeUartBytes; text scales get strings instead. The net/gross key
 * flips the label and grossShown before sending. Every click ends with a vibration.
 */
package tw.torsarix;

import android.view.View;

final class KeypadClickListener implements android.view.View.OnClickListener {

	final Main activity;

	KeypadClickListener(Main left) {
		activity = left;
	}

	public final void onClick(View view) {
		if (view.getId() == R.id.button8) {
			// frameReady comes from the latest notification, so the command format follows the
			// protocol the scale most recently spoke.
			if (ConnectionManager.callback.state.frameReady) {
				BleState.writeUartBytes(new byte[] {});
			} else if (!activity.useTcpScale) {
				BleState.writeUartString("");
			} else {
				activity.tcpScaleLink.send("".getBytes(),
						false);
			}
		} else if (view.getId() == R.id.button9) {
			if (ConnectionManager.callback.state.frameReady) {
				BleState.writeUartBytes(new byte[] {});
			} else if (!activity.useTcpScale) {
				BleState.writeUartString("");
			} else {
				activity.tcpScaleLink.send("".getBytes(),
						false);
			}
		} else if (view.getId() == R.id.buttonNet) {
			// Each press toggles between the gross and net label, and netGrossCommand is sent only
			// after the toggle.
			if (!activity.grossShown) {
				activity.weightMessageView.setText(R.string.WightTextGross);
				activity.netGrossCommand = "";
				activity.grossShown = true;
			} else {
				activity.weightMessageView.setText(R.string.WightTextNet);
				activity.netGrossCommand = "";
				activity.grossShown = false;
			}
			if (!activity.useTcpScale) {
				BleState.writeUartString(activity.netGrossCommand);
			} else {
				activity.tcpScaleLink.send(activity.netGrossCommand.getBytes(),
						false);
			}
		} else if (view.getId() == R.id.ButtonModeKey) {
			BleState.writeUartBytes(new byte[] {});
		} else if (view.getId() == R.id.ButtonHoldKey) {
			BleState.writeUartBytes(new byte[] {});
		} else if (view.getId() == R.id.ButtonPowerKey) {
			// Tests arg2 bit 0x02, which parseFrame sets when frame[3] bit 0x20 is clear. In that
			// case the message and textBuffer are reset after sending. The sendCommand result is
			// ignored, so a press while a command is in flight sends nothing.
			if ((BleState.getPendingMessage().arg2 & 0x02) == 2) {
				ConnectionManager.callback.state.sendCommand(new byte[] {});
				BleState.resetBuffers();
			} else {
				ConnectionManager.callback.state
						.sendCommand(new byte[] {});
			}
		} else if (view.getId() == R.id.ButtonFunctionKey) {
			BleState.writeUartBytes(new byte[] {});
		}
		// A repeat index of -1 plays the pattern once.
		activity.vibrator.vibrate(activity.vibratePattern, -1);
		return;
	}

}
