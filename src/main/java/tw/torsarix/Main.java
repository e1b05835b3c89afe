/*
 * Sets up the database, Bluetooth adapter, Wi-Fi link and scanner contexts, shows the loading
 * layout and posts startupRunnable. showMainScreen then binds the tab views, wires one listener
 * object per group of buttons, picks the BLE scan callback for the platform level and starts
 * pollRunnable. Picks from the list screens come back through onActivityResult, which reads the
 * chosen row from the database and updates the labels, the scan target or the TCP scale link.
 * onDestroy closes the links, the scan and the database in turn.
 */
package tw.torsarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

/**
 * The launcher. A loading GIF shows until Bluetooth is on and Wi-Fi enabled (WifiBluetoothPoller),
 * then two tabs: "tab1" weighs and sends orders, "tab2" opens the settings lists.
 */
public class Main extends Activity
{
	/**
	 * Static, so code outside this activity can read it and it outlives a single Main instance.
	 */
	static BluetoothAdapter bluetoothAdapter;
	static boolean splashShown = false;
	// the computer row: where orders go
	static String computerName;
	/**
	 * Filled from the computer table by loadScaleAddresses and kept as text.
	 */
	static String computerPort;

	Handler startupHandler = null;
	final Runnable startupRunnable = new WifiBluetoothPoller(this);
	LinearLayout loadingLayout;
	GifView loadingGif;
	/**
	 * A third of the screen height in pixels, computed once in onCreate.
	 */
	int topMargin;

	DeviceLink computerLink = new DeviceLink();	// the computer: orders and their replies
	DeviceLink tcpScaleLink = new DeviceLink();	// the TCP scale
	boolean useTcpScale = false;
	/**
	 * The same object as ConnectionManager.scanResults, so the scan callbacks made in
	 * showMainScreen fill the buffer this activity reads.
	 */
	ReadingBuffer readingBuffer = ConnectionManager.scanResults;
	MyDataBase database;
	Handler pollHandler = null;
	final Runnable pollRunnable = new UpdateRunnable(this);
	Handler timeoutHandler = null;

	TextView weightView, weightMessageView, scaleLabelView, vendorLabel, productLabel;
	ImageView batteryView;
	String scaleLabel = null;
	String scaleStatusText = "";
	Button zeroButton, tareButton, netButton, powerKeyButton, modeKeyButton, holdKeyButton,
			functionKeyButton, keyButtonR, keyButtonS;
	Button showListButton, sendButton, sampleButton, vendorListButton, productListButton, scaleListButton;
	Vibrator vibrator;
	final long[] vibratePattern = { 0, 50 };
	boolean grossShown = false;
	String netGrossCommand = "";

	/**
	 * Marks vendorIndex, productIndex and scaleIndex as unset.
	 */
	final int noSelection = -1;
	int vendorIndex = noSelection, productIndex = noSelection, scaleIndex = noSelection;
	String vendorName = "", productName = "", productClass = "";
	int sampleCount = 0;
	// Units found in the weight text; the fourth (index 3) folds a three-part weight as lb.oz.
	final String[] unitNames = { "kg", "g", "tl", "lb" };

	Intent launchIntent;
	Toast toast;
	byte[] rawBuffer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		database = new MyDataBase(this);
		database.openDatabase();
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		computerLink.initWifi(this);
		BleScanner.context = getApplicationContext();
		BleScanner2.appContext = getApplicationContext();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		loadingLayout = new LinearLayout(this);
		loadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Starts GONE, so nothing of the loading screen shows until it is made visible.
		loadingLayout.setVisibility(View.GONE);
		loadingGif = new GifView(this);
		loadingLayout.addView(loadingGif, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(loadingLayout);
		topMargin = getResources().getDisplayMetrics().heightPixels / 3;

		startupHandler = new Handler();
		// Posted rather than run, so startup polling begins after onCreate returns.
		startupHandler.post(startupRunnable);
	}

	static void onStartupRetry()
	{
		splashShown = true;
	}

	void showMainScreen()
	{
		// Needs a content view that holds android.R.id.tabhost to be set first. The loading layout
		// holds only the GIF, so with it still shown, tabHost is null here.
		TabHost tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.Tab1)).setContent(R.id.tab1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.Tab2)).setContent(R.id.tab2));

		weightView = findViewById(R.id.WeightTextView);
		weightMessageView = findViewById(R.id.WeightMessageTextView);
		batteryView = findViewById(R.id.BatteryImageView);
		scaleLabelView = findViewById(R.id.ScaleTextView);
		vendorLabel = findViewById(R.id.VendorTextView);
		productLabel = findViewById(R.id.ProductTextView);
		zeroButton = findViewById(R.id.button8);
		tareButton = findViewById(R.id.button9);
		netButton = findViewById(R.id.buttonNet);
		powerKeyButton = findViewById(R.id.ButtonPowerKey);
		modeKeyButton = findViewById(R.id.ButtonModeKey);
		holdKeyButton = findViewById(R.id.ButtonHoldKey);
		functionKeyButton = findViewById(R.id.ButtonFunctionKey);
		keyButtonR = findViewById(R.id.ButtonKeyR);
		keyButtonS = findViewById(R.id.ButtonKeyS);
		sendButton = findViewById(R.id.SendButton);
		sampleButton = findViewById(R.id.SampleButton);
		showListButton = findViewById(R.id.ShowListButton);
		vendorListButton = findViewById(R.id.VendorListButton);
		productListButton = findViewById(R.id.ProductListButton);
		scaleListButton = findViewById(R.id.ScaleListButton);

		// One keypad listener serves all seven keys and one order listener serves send, sample and
		// list, so each tells its buttons apart by the clicked view.
		View.OnClickListener keypad = new KeypadClickListener(this);
		for (Button key : new Button[] { zeroButton, tareButton, netButton, powerKeyButton,
				modeKeyButton, holdKeyButton, functionKeyButton })
			key.setOnClickListener(keypad);
		View.OnClickListener order = new SendOrderClickListener(this);
		sendButton.setOnClickListener(order);
		sampleButton.setOnClickListener(order);
		showListButton.setOnClickListener(order);
		vendorListButton.setOnClickListener(new VendorListButtonListener(this));
		productListButton.setOnClickListener(new ProductListButtonListener(this));
		scaleListButton.setOnClickListener(new ShowListButtonListener(this));
		findViewById(R.id.ScaleSetButton).setOnClickListener(new ScaleButtonListener(this));
		findViewById(R.id.VendorSetButton).setOnClickListener(new VendorButtonListener(this));
		findViewById(R.id.ProductSetButton).setOnClickListener(new ProductButtonListener(this));
		findViewById(R.id.ComputerSetButton).setOnClickListener(new ComputerButtonListener(this));

		timeoutHandler = new Handler();
		// API 21 and up gets BleScanner2 and older levels get BleScanner; both fill readingBuffer.
		ConnectionManager.callback = Build.VERSION.SDK_INT >= 21
				? new BleScanner2(bluetoothAdapter, readingBuffer)
				: new BleScanner(bluetoothAdapter, readingBuffer);
		TabHost.OnTabChangeListener tabListener = new MainTabChangeListener(this);
		tabHost.setOnTabChangedListener(tabListener);
		// Called directly so the first tab's setup runs, because tab1 is already current when the
		// listener is registered.
		tabListener.onTabChanged("tab1");

		pollHandler = new Handler();
		// Polling starts last, once every view above is bound.
		pollHandler.post(pollRunnable);
	}

	void loadMenuItems()
	{
		invalidateOptionsMenu();
	}

	// The computer row gives where orders go; the tcpseriver row's Enable picks the TCP scale.
	void loadScaleAddresses()
	{
		// Only the first row of each table is read. With no computer row, the static name and port
		// keep their earlier values.
		Cursor cursor = database.queryAll(MyDataBase.computerTable);
		if (cursor.moveToFirst())
		{
			computerName = cursor.getString(1);
			computerPort = cursor.getString(2);
		}
		cursor.close();
		cursor = database.queryAll(MyDataBase.tcpSeriverTable);
		// Column 3 must be exactly "true"; any other text, or an empty table, leaves the TCP scale
		// off.
		useTcpScale = cursor.moveToFirst() && "true".equals(cursor.getString(3));
		cursor.close();
	}

	void clearLabelEntry()
	{
		vendorName = "";
		productName = "";
		productClass = "";
		weightMessageView.setText("");
	}

	// Before a vendor is picked, the old one is dropped.
	void pickVendor()
	{
		vendorIndex = noSelection;
		vendorName = "";
		vendorLabel.setText(null);
	}

	void pickProduct()
	{
		productIndex = noSelection;
		productName = "";
		productClass = "";
		productLabel.setText(null);
	}

	// Before a scale is picked, the old one is dropped and a TCP scale's link closed.
	void pickScale()
	{
		scaleIndex = noSelection;
		scaleLabel = null;
		scaleLabelView.setText("");
		if (useTcpScale)
			tcpScaleLink.disconnect();
	}

	/**
	 * Records the order last sent (rawBuffer) in the inventory with the given SendStatus. The
	 * packet's fields are: vendor number, vendor, scale, weight, unit, product number, group,
	 * product, sample count, button, timestamp.
	 */
	void recordOrder(String sendStatus)
	{
		String sendData;
		try
		{
			// The charset name comes from shared preferences. An unsupported name falls back to
			// the platform's default charset.
			sendData = new String(rawBuffer, getSharedPreferences("", MODE_APPEND).getString("", ""));
		}
		catch (UnsupportedEncodingException e)
		{
			sendData = new String(rawBuffer);
		}
		// substring(1) drops the packet's lead character and trim drops the line end. For
		// "L1,Vendor,Scale A,012.50,,1,1,Tuna,0,Order,T" the row is Scale A, "Tuna,0", 012.50 (the
		// unit is empty), T and the status. A packet with fewer than nine fields throws
		// ArrayIndexOutOfBoundsException.
		String[] fields = sendData.substring(1).trim().split(",");
		database.insert(MyDataBase.inventoryTable, new String[] {
				fields[2], fields[7] + "," + fields[8], fields[3].trim() + fields[4],
				fields[fields.length - 1], sendStatus, sendData });
	}

	// Copies field into rawData at index, then a ',' separator; returns the next free index.
	static int appendField(byte[] field, byte[] rawData, int index)
	{
		// rawData needs field.length + 1 free bytes from index. Example: a 3-byte field at index 5
		// fills 5 to 7, puts ',' at 8 and returns 9.
		System.arraycopy(field, 0, rawData, index, field.length);
		rawData[index + field.length] = ',';
		return index + field.length + 1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing intent changes nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		Cursor cursor;
		// The extra's key tells which list answered, and its value is the picked row id.
		if (data.hasExtra("VENDOR_NAME"))
		{
			cursor = database.getById(MyDataBase.vendorTable, data.getIntExtra("VENDOR_NAME", 0));
			// Column 2 is parsed as an int, so non-numeric text there throws
			// NumberFormatException.
			vendorIndex = Integer.parseInt(cursor.getString(2));
			vendorName = cursor.getString(1);
			vendorLabel.setText(vendorName);
		}
		else if (data.hasExtra("PRODUCT_NAME"))
		{
			cursor = database.getById(MyDataBase.productTable, data.getIntExtra("PRODUCT_NAME", 0));
			productIndex = Integer.parseInt(cursor.getString(2));
			productName = cursor.getString(1);
			productClass = cursor.getString(3);
			productLabel.setText(productName);
		}
		else if (data.hasExtra("SCALE_NAME"))
		{
			// the scan callback connects once it sees this address
			scaleIndex = data.getIntExtra("SCALE_NAME", 0);
			cursor = database.getById(MyDataBase.scaleTable, scaleIndex);
			scaleLabel = cursor.getString(1);
			scaleLabelView.setText(scaleLabel);
			BleState.targetAddress = cursor.getString(2);
			BleState.setServiceUuid(cursor.getString(3));
			// The three list buttons stay off while the scan and connection run. ButtonEnableTask
			// is posted to run after ConnectionManager.connectTimeoutMs.
			vendorListButton.setEnabled(false);
			productListButton.setEnabled(false);
			scaleListButton.setEnabled(false);
			ConnectionManager.callback.setScanFlag(false);
			ConnectionManager.callback.startScan();
			timeoutHandler.postDelayed(new ButtonEnableTask(this), ConnectionManager.connectTimeoutMs);
		}
		else if (data.hasExtra("TCPSCALE_NAME"))
		{
			scaleIndex = data.getIntExtra("TCPSCALE_NAME", 0);
			cursor = database.getById(MyDataBase.tcpScaleTable, scaleIndex);
			// The label shows host:port, and column 2 must parse as an int port for connect.
			scaleLabel = cursor.getString(1) + ":" + cursor.getString(2);
			scaleLabelView.setText(scaleLabel);
			tcpScaleLink.connect(cursor.getString(1), Integer.parseInt(cursor.getString(2)));
		}
		else
			return;
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 1 is what onOptionsItemSelected matches.
		MenuItem item = menu.add(0, 1, 0, "add");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(R.drawable.btn13back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
		{
			// The menu item and the back key show the same dialog, each with its own pair of
			// listeners.
			askExit(new MenuAddListener(this), new DismissClickListener(this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		askExit(new ExitClickListener(this), new CancelClickListener(this));
	}

	private void askExit(DialogInterface.OnClickListener exit, DialogInterface.OnClickListener stay)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ExitMessage);
		builder.setPositiveButton(R.string.CheckMessageYes, exit);
		builder.setNegativeButton(R.string.CheckMessageNo, stay);
		builder.show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		startupHandler = null;
		pollHandler = null;
		timeoutHandler = null;
		computerLink.disconnect();
		tcpScaleLink.disconnect();
		// The callback is static and is still null if showMainScreen never ran.
		if (ConnectionManager.callback != null)
		{
			ConnectionManager.callback.disconnect();
			ConnectionManager.callback.stopScan();
		}
		database.database.close();
	}
}
