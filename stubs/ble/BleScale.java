/*
 * Plays a BLE scale through Robolectric's Bluetooth shadows: scans with matching filters hear its
 * advertisement, and acceptConnection takes the app's newest GATT, routing its events through
 * Link. acceptConnection must come before notifyWeight or dropConnection, since it sets the GATT
 * and app callback they use; a command write is answered later on the main looper, so the test
 * must idle it.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a BLE weighing scale (a device this project does not have), played through
 * Robolectric's Bluetooth shadows, so it runs in tests only. It advertises one 16-bit service id
 * and, when given, manufacturer data; it takes the app's GATT connection, offers that service with
 * the notify characteristic (e813, with its 2902 descriptor) and the command characteristic
 * (e812), notifies weight frames, records every write and answers each command a moment later
 * with an acknowledgement (9A 02 47).
 */
public class BleScale
{
	private static final String BASE = "-0000-1000-8000-00805f9b34fb";

	public final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final int serviceId;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic notify, command;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	public final List<UUID> writes = new ArrayList<>();

	public BleScale(BluetoothAdapter adapter, String address, String name, String serviceId)
	{
		this.adapter = adapter;
		this.serviceId = Integer.parseInt(serviceId, 16);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		service = new BluetoothGattService(UUID.fromString("0000" + serviceId + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.fromString("0000e813" + BASE),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE), BluetoothGattDescriptor.PERMISSION_WRITE));
		command = new BluetoothGattCharacteristic(UUID.fromString("0000e812" + BASE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(command);
	}

	/** One advertisement, heard by the running scans whose filters match: the service id, plus manufacturer data when not null. */
	public void advertise(int manufacturerId, byte[] manufacturerData)
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.writeBytes(new byte[] { 2, 1, 6, 3, 3, (byte) serviceId, (byte) (serviceId >> 8) });
		if (manufacturerData != null)
		{
			record.writeBytes(new byte[] { (byte) (manufacturerData.length + 3), (byte) 0xFF,
					(byte) manufacturerId, (byte) (manufacturerId >> 8) });
			record.writeBytes(manufacturerData);
		}
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50,
				SystemClock.elapsedRealtimeNanos());
		for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
			if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
				scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	/** Takes the app's newest GATT connection: the link comes up and the app may discover the service. */
	public void acceptConnection()
	{
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Link());
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** Notifies one frame on the notify characteristic: a text line, or a binary 81 08 frame. */
	public void notifyWeight(byte[] frame)
	{
		notify.setValue(frame);
		app.onCharacteristicChanged(gatt, notify);
	}

	public void dropConnection()
	{
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	// The link's events go on to the app; a write to the command characteristic is answered.
	private class Link extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
		{
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
		{
			writes.add(characteristic.getUuid());
			app.onCharacteristicWrite(g, characteristic, status);
			if (characteristic == command)
				new Handler(Looper.getMainLooper()).post(() -> {
					command.setValue(new byte[] { (byte) 0x9A, 0x02, 0x47, 0x00 });
					app.onCharacteristicRead(g, command, BluetoothGatt.GATT_SUCCESS);
				});
		}
	}
}
