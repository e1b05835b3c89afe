/*
 * Runs Bluetooth LE scans through one adapter and tears down the GATT link, keeping shared results
 * in BleState's static fields. recordDevice fills BleState.addresses and names slot by slot.
 * startScan and stopScan start and stop the scan with the same callback object and track it in
 * BleState.activeFlag. disconnect cancels the pending restart and connect tasks, closes the GATT
 * and resets BleState. addName sorts names into a six-entry list or a 32-entry pending list;
 * clearNames empties both and stops scanning.
 */
package tw.torsarix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

public class BleScanner {
	static Context context;
	public static BleState state = new BleState();
	BluetoothAdapter adapter = null;

	private boolean stopped = false;

	BluetoothDevice device;
 
	/**
	 * Slots fill in order, so the first null slot ends the search. BleState.channelIndex is the
	 * loop variable and keeps the slot last used. Example: with slots [A, B, null], recording B
	 * refreshes slot 1 and recording C stores it in slot 2. When every slot holds another address,
	 * nothing is stored. While pendingFlag is set, the first new device becomes selectedIndex and
	 * the flag is cleared.
	 */
	public static void recordDevice(BluetoothDevice device) {

		String addr = device.getAddress().toString();
		String name = null;
		try {
			name = device.getName().toString();
		} catch(Exception e){
			// the device may report no name
		}
		for (BleState.channelIndex = 0; BleState.channelIndex < BleState.bufferSize; ++BleState.channelIndex) {
			int i = BleState.channelIndex;
			if (BleState.addresses[i] == null) {
				BleState.addresses[i] = addr;
				BleState.names[i] = name;
				if (BleState.pendingFlag) {
					BleState.selectedIndex = i;
					BleState.pendingFlag = false;
				}
				break;
			}
			// A null name leaves the stored name in place, so a later advert without a name does
			// not erase a known one.
			if (BleState.addresses[i].equals(addr)) {
				//设备已经被确认到
				if ( name != null)	BleState.names[i] = name;
				break; //设备已经存在
			}
		}
	}

	ReadingBuffer listener = null;

	/**
	 * Turns the adapter on when it is off; adapter must not be null.
	 */
	public BleScanner(BluetoothAdapter adapter, ReadingBuffer listener) {
		this.adapter = adapter;
		this.listener = listener;

		if (!this.adapter.isEnabled()) {
			this.adapter.enable();
		}
    }

	boolean hasResult = false;

	/**
	 * Sets hasResult on the given scanner and returns true whatever the state.
	 */
	static boolean markResult(BleScanner scanner) {
		scanner.hasResult = true;
		return true;
	}

	/**
	 * When a scan is marked active, it is stopped first and then restarted with the same callback.
	 * The handlers are created lazily because stopScan and disconnect set them to null.
	 */
	public void startScan() {
		if(BleState.activeFlag) adapter.stopLeScan(mLeScanCallback);
		adapter.startLeScan(mLeScanCallback);			
					
		setRunning(true);
		
		if (restartHandler == null)
			restartHandler = new Handler();
		
		if ( connectHandler == null )
			connectHandler = new Handler(); 
		
		BleState.activeFlag = true;
	}

	private int maxDevices = 32;
	String[] pendingAddresses = new String[maxDevices];
	boolean running = false;
	Handler restartHandler = null;
	Handler connectHandler = null;
	int maxNames = 6;
	String[] names = new String[maxNames];

	BluetoothDevice[] devices = new BluetoothDevice[BleState.bufferSize];

	/**
	 * The four ConnectionManager constants are compared with ==, so only those same String objects
	 * go to names; a seventh such name is dropped. Every other value goes to the pending list.
	 */
	public void addName(String name) {
	
		if (name == ConnectionManager.uuidShort611 ||
				name == ConnectionManager.uuidShort711 ||
				name == ConnectionManager.uuidShort811 ||
				name == ConnectionManager.uuidShort911
				) {
			for (int i = 0; i < maxNames; ++i) {
				if (names[i] == null) {
					names[i] = name;
					return ;
				}
			}
		} else {
			// clearNames sets pendingAddresses to null, so it must be rebuilt before addPending.
			if (pendingAddresses == null)
				pendingAddresses = new String[maxDevices];
			addPending(name);
		}
	}

	public void setScanFlag(boolean f) {
		BleState.scanFlag = f;
	}
	public void clearNames() {
		for (int i = 0; i < maxNames; ++i)
			names[i] = null;
		BleScanner.this.stopScan();
		pendingAddresses = null;
	}

	/**
	 * Holds up to 32 entries; extra ones are dropped. pendingAddresses must not be null here.
	 */
	public void addPending(String name) {
		for (int i = 0; i < maxDevices; ++i) {
			if (pendingAddresses[i] == null) {
				pendingAddresses[i] = name;
				return;
			}
		}
	}

	public void setRunning(boolean running) {
		this.running = running;		
	}

	String lastRecord = "";

	final Runnable restartTask = new ScanRestarter(
			this);

	/**
	 * Returns without changing anything when there is no adapter or callback. Dropping
	 * restartHandler removes the queued restartTask; startScan builds a new handler.
	 */
	public void stopScan() {
		if(adapter==null || mLeScanCallback==null ) return;
		
		BleState.activeFlag = false;
		stopped = true;

		if (restartHandler != null) {
			restartHandler.removeCallbacks(restartTask);
			restartHandler = null;
		}
		
		setRunning(false);
		adapter.stopLeScan( mLeScanCallback);
	}

	final Runnable connectTask = new ConnectGattRunnable(
			this);

	BluetoothAdapter.LeScanCallback mLeScanCallback = new LeScanCallbackImpl(
			this);

	/**
	 * Does nothing unless BleState reports STATE_CONNECTED with a non-null gatt. After closing, it
	 * sets selectedIndex back to 0 and lastCommand to 0xff.
	 */
	public void disconnect() {
		
		if (BleState.connectionState != BluetoothProfile.STATE_CONNECTED || BleState.gatt == null ) return;

		if (restartHandler != null) {
			restartHandler.removeCallbacks(restartTask);
			restartHandler = null;
		}
		if ( connectHandler != null){
			connectHandler.removeCallbacks(connectTask);
			connectHandler = null;
		}
		
		adapter.stopLeScan( mLeScanCallback);
		BleState.gatt.disconnect();
		
		if ( BleState.gatt != null ) {
			BleState.gatt.close();
			BleState.gatt = null;
		}
		
		BleState.device = null;
		BleState.connectingFlag = false;
		BleState.selectedIndex = 0;
		BleState.connectionState = BluetoothProfile.STATE_DISCONNECTED;
		BleState.readyFlag = false;
		BleState.activeFlag = false;
		BleState.lastCommand = (byte)0xff;
	}

}
