/*
 * Holds app-wide Bluetooth LE settings as static fields: characteristic slots, service and
 * characteristic UUIDs, command and write-type codes, broadcast action names and the shared scan
 * result list. The UUID strings follow the Bluetooth base UUID pattern, where only the 16-bit part
 * after the leading 0000 differs, and uuidFromShort builds that form from a short code. Static
 * fields initialize in textual order, so the UUID objects and the name map are filled only after
 * the strings they read.
 */
package tw.torsarix;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

public final class ConnectionManager {
	public static BluetoothGattCharacteristic readCharacteristic;
	public static BluetoothGattCharacteristic writeCharacteristic;
	public static BluetoothGattCharacteristic notifyCharacteristic;
	public static String uuidShort611 = "e611";
	public static String uuidShort711 = "e711";
	public static String uuidShort811 = "e811";
	public static String uuidShort911 = "e911";

	public static String uartNotifyUuid = "0000e813-0000-1000-8000-00805f9b34fb";
	/**
	 * uartWriteUuid and uartTxUuid hold the same string, so both name the same characteristic.
	 */
	public static String uartWriteUuid = "0000e814-0000-1000-8000-00805f9b34fb";
	public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
	public static String weightServiceUuid = "0000e711-0000-1000-8000-00805f9b34fb";
	public static String statusServiceUuid = "0000e812-0000-1000-8000-00805f9b34fb";
	public static String uartTxUuid = "0000e814-0000-1000-8000-00805f9b34fb";
	public static int serviceId711 = 0xE711;

	public static String bleKeyTag = "BLEKEYGATT";
	public static int connectionState;
	public static int connectTimeoutMs = 5000;
	public static int pollIntervalMs = 500;
	public static int writeTypeDefault = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	public static int writeTypeNoResponse = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
	/**
	 * Uses WRITE_TYPE_DEFAULT, the same value as writeTypeDefault; the Android default write type
	 * is the one that waits for a response.
	 */
	public static int writeTypeWithResponse = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	public static int cmdZero = 1;
	public static int cmdTare = 10;
	public static int cmdWeigh = 11;
	public static int typeRead = 1;
	public static int typeWrite = 2;
	public static int typeNotify = 3;
	public static BleScanner callback;

	public static String extraData = "bluetooth.le.EXTRA_DATA";
	public static String actionGattConnected = "bluetooth.le.ACTION_GATT_CONNECTED";
	public static String actionGattDisconnected = "bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static String actionGattServicesDiscovered = "bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static String actionDataAvailable = "bluetooth.le.ACTION_DATA_AVAILABLE";
    public static UUID weightServiceUuidCopy = UUID.fromString(weightServiceUuid);
    public static UUID statusUuid = UUID.fromString(statusServiceUuid);
    public static UUID uartNotifyUuidCopy = UUID.fromString(uartNotifyUuid);
    public static UUID uartTxUuidCopy = UUID.fromString(uartTxUuid);
	
	/**
	 * Shared list of scanned devices; ScanBleItemListener indexes it by the tapped list position.
	 */
	public static ReadingBuffer scanResults = new ReadingBuffer();
    private static HashMap serviceNames = new HashMap();
    
	  static
	  {
	    serviceNames.put("0000" + uuidShort711 + "-0000-1000-8000-00805f9b34fb", "Weight Scale Service");
	    serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
	    serviceNames.put(uartNotifyUuid, "Weight Scale Uart");
	    serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
	  }
	  /**
	   * Example: "e711" gives 0000e711-0000-1000-8000-00805f9b34fb, equal to
	   * weightServiceUuidCopy. A short code that is not valid hex makes UUID.fromString throw
	   * IllegalArgumentException.
	   */
	  public static UUID uuidFromShort(String uuidShort)
	  {
	    return UUID.fromString("0000" + uuidShort + "-0000-1000-8000-00805f9b34fb");
	  }
}
