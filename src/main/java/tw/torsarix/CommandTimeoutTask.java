/*
 * Forces the shared command state back to idle when a command's reply doesn't arrive in time, so
 * sendCommand can send again.
 */
package tw.torsarix;

final class CommandTimeoutTask implements Runnable {
	final BleState owner;

	CommandTimeoutTask(BleState callback) {
		super();
		owner = callback;
	}

	public final void run() {
		if ((owner.handler != null) && (BleState.state != BleState.stateIdle))
			BleState.state = BleState.stateIdle;
	}
}
