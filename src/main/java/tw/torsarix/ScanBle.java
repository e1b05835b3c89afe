/*
 * Lists scales in one of two modes chosen by the INTERFACE extra. In Bluetooth LE mode it binds
 * ConnectionManager.scanResults.items and drives the shared ConnectionManager.callback scanner. In
 * network mode it binds UdpBroadcastThread.udpDevices.items and listens for UDP on the PORT extra
 * through DeviceLink. Both modes post scanRunnable on a Handler, and saveDevice stores a chosen
 * device in the scale or tcpscale table. onDestroy stops whichever source was started, removes the
 * refresh callback and closes the database.
 */
package tw.torsarix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.List;

public class ScanBle extends Activity{

	private ListView deviceList;//搜寻到的裝置列表
	DeviceLink udpLink;

	private MyDataBase database;

	public int scanInterval = 200 ;
	Handler handler = null;
	private boolean tcpMode = false;
	private int port = 0;

	SimpleAdapter adapter = null;

	String extraData, extraName, extraAddress;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The starting intent must carry extras. A missing INTERFACE flag means Bluetooth mode.
		tcpMode = this.getIntent().getExtras().getBoolean("INTERFACE", false);
		// The default "0000" parses to 0, and a non-numeric PORT throws NumberFormatException.
		port = Integer.parseInt(this.getIntent().getExtras().getString("PORT", "0000"));
		setContentView(R.layout.scanble);
		database = new MyDataBase(this);
		database.openDatabase(); // 取得資料庫使用權
		

		// 設定元件
		deviceList = (ListView) findViewById(R.id.listView);
		List deviceNames =null;
		String[] listNames = null; 
		int listNameIDs[] = { R.id.listTextView1, R.id.listTextView2,
				R.id.listTextView3, R.id.listTextView4 };
		
		// SimpleAdapter keeps a reference to the shared list, not a copy, so it shows whatever
		// that list holds when it is redrawn.
		if ( !tcpMode ){
			deviceNames = ConnectionManager.scanResults.items;
			listNames = ReadingBuffer.getColumnNames();
			adapter = new SimpleAdapter(this, deviceNames, R.layout.scan_list,
					listNames, listNameIDs);
			deviceList.setAdapter(adapter); // 把砝码秤的名字列入绑定键表

			deviceList.setOnItemClickListener(new ScanBleItemListener(this)); // 设置它列表的项目，使其转移到它是哪一个键。

			// 初始化蓝牙连接和检查是否蓝牙热器件
			bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE))
					.getAdapter();
			if (bluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available",
						Toast.LENGTH_LONG).show();
				// finish() does not end onCreate, so the handler below is still created and
				// posted.
				finish();
			} else { // Scan the BLE Devices
				if (!bluetoothAdapter.isEnabled()) { // Scan after enable
														// Bluetooth
					bluetoothAdapter.enable();
				}
				// clearNames stops any running scan and empties both name lists before the three
				// UUID names are added. startScan then runs with the scan flag set.
				ConnectionManager.callback.setRunning(true);
				ConnectionManager.callback.clearNames();
				ConnectionManager.callback.addName(ConnectionManager.uuidShort711);
				ConnectionManager.callback.addName(ConnectionManager.uuidShort811);
				ConnectionManager.callback.addName(ConnectionManager.uuidShort611);
				ConnectionManager.callback.setScanFlag(true);
				ConnectionManager.callback.startScan();
			}

		}else{
			listNames = ReadingBuffer.getColumnNames();
			deviceNames = UdpBroadcastThread.udpDevices.items;
			// Network mode shows only name columns 3 and 4, in the first and fourth text views.
			listNames = new String[] { listNames[3], listNames[4] } ;
			listNameIDs = new int[] { R.id.listTextView1, R.id.listTextView4 };
			adapter = new SimpleAdapter(this, deviceNames, R.layout.scan_list,
					listNames, listNameIDs);
			deviceList.setAdapter(adapter);

			deviceList.setOnItemClickListener(new UdpItemListener(this)); // 设置它列表的项目，使其转移到它是哪一个键。

			udpLink = new DeviceLink();
			udpLink.initWifi(this);
			udpLink.startUdpListen(port);
		}
		
		/*
		 * Handler use for execute the Scanner State
		 */
		handler = new Handler();
		// Runs the first refresh on the main thread as soon as onCreate returns.
		handler.post(scanRunnable);
	}

	/**
	 * bluetoothAdapter is set only in Bluetooth mode, and udpLink only in network mode, so each is
	 * undone only when it was started.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		// 停止扫描蓝牙设备
		if (bluetoothAdapter != null) {
			ConnectionManager.callback.stopScan();
		}
		
		if ( udpLink != null ) udpLink.disconnect();

		// 删除处理状态机的扫描
		handler.removeCallbacks(scanRunnable);

		// 清除列表显示列表中的物品
		deviceList.removeAllViewsInLayout();
		database.database.close();
	}

	// 触发定时扫描
	final Runnable scanRunnable = new ScanBleRefresher(this);

	/**
	 * In Bluetooth mode, rows are keyed on the addr column: an existing row gets name, addr and
	 * uuid rewritten, and otherwise a row is inserted. In network mode, rows are keyed on
	 * seriverIP. An existing row is left unchanged, and a new one gets address, uuid and name in
	 * seriverIP, seriverPort and nickname. Either way a toast reports the address.
	 */
	public final void saveDevice(String name, String address, String uuid) {
		
		if ( !tcpMode ){
			
			Cursor cursor = database.findByKey(MyDataBase.scaleTable, address);
			String result = null;
			if (cursor.getCount() > 0) {
	
				long row_id = cursor.getLong(0);
				database.updateColumns(MyDataBase.scaleTable, row_id, 
						new String[] { name, address, uuid });
				result = "Updata Device Name: > ";
			} else {
				
				database.insert(MyDataBase.scaleTable, 
						new String[] { name, address, uuid });
				result = "Append Device: > ";
			}
			cursor.close();
			result = result + address + " < !!!";
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}else{
			
			Cursor cursor = database.findByKey(MyDataBase.tcpScaleTable, address);

			String result = null;
			if (cursor.getCount() > 0) {
				result = "Updata Device Name: > ";
			} else {
				database.insert(MyDataBase.tcpScaleTable, 
						new String[] { address, uuid, name });
				result = "Append Device: > ";
			}
			cursor.close();
			result = result + address + " < !!!";
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Set in onCreate only in Bluetooth mode; it stays null in network mode.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

}
