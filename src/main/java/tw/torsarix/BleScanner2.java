/*
 * Scans for Bluetooth LE devices through BluetoothLeScanner, as a BleScanner subclass that
 * overrides its scan calls. ScanCallbackImpl receives each result and calls storeDevice, which
 * maps the address to a slot in the static BleState arrays. It then posts readDataRunnable so
 * readManufacturerData can parse that result's manufacturer data into the same slot. When the
 * target address appears outside scan mode, the callback posts connectRunnable on connectHandler2
 * to open a GATT connection. startScan must run first because it creates both handlers those
 * runnables need, while stopScan and disconnect clear them again.
 */
package tw.torsarix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class BleScanner2 extends BleScanner
{
    /**
     * Results are reported one by one in low-latency mode with a zero report delay. The filter
     * list starts empty, so a scan with no added names matches every device. If Bluetooth is off
     * it is switched on; the LE scanner is then null until startScan fetches it again.
     */
    public BleScanner2(BluetoothAdapter bluetoothadapter, ReadingBuffer readingbuffer)
    {
        super(bluetoothadapter, readingbuffer);
        adapter2 = bluetoothadapter;
        listener2 = readingbuffer;
        leScanner = adapter2.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
        scanFilters = new ArrayList();
        if (scanCallback2 == null)
            scanCallback2 = new ScanCallbackImpl(this);
        if (!adapter2.isEnabled())
            adapter2.enable();
    }

    /**
     * Finds the slot for a result's address in BleState.addresses and leaves BleState.channelIndex
     * pointing at it, which callers then use to index their own per-slot arrays. Example: if slots
     * 0 and 1 hold A and B, result B stops at 1 and may refresh the name, while a new address C
     * takes slot 2. If every slot holds another address, the loop ends with channelIndex equal to
     * bufferSize.
     */
    public static void storeDevice(ScanResult scanresult)
    {
        String address = scanresult.getDevice().toString();
        // When the device has no name, getName returns null, so toString throws, the exception is
        // caught, and name stays null.
        String name = null;
        try {
            name = scanresult.getDevice().getName().toString();
        }
        catch (Exception exception) { }

        // reuse the slot of a known address, else take the first free one
        for (BleState.channelIndex = 0; BleState.channelIndex < BleState.bufferSize; BleState.channelIndex++)
        {
            if (BleState.addresses[BleState.channelIndex] == null)
            {
                BleState.addresses[BleState.channelIndex] = address;
                BleState.names[BleState.channelIndex] = name;

                // pendingFlag makes the next newly stored device the selected one; clearing the
                // flag ensures that only one device is picked this way.
                if (BleState.pendingFlag)
                {
                    BleState.selectedIndex = BleState.channelIndex;
                    BleState.pendingFlag = false;
                }
                break;
            }
            if (BleState.addresses[BleState.channelIndex].equals(address))
            {
                // A null name never overwrites a name that is already stored.
                if (name != null)
                    BleState.names[BleState.channelIndex] = name;
                break;
            }
        }
    }

    @Override
    public final void startScan()
    {
        // the scanner is only there once Bluetooth is on, which may be after construction
        if (leScanner == null)
            leScanner = adapter2.getBluetoothLeScanner();
        // Stopping an active scan first avoids starting a second scan with the same callback while
        // the first is still running.
        if (BleState.activeFlag)
            leScanner.stopScan(scanCallback2);
        leScanner.startScan(scanFilters, scanSettings, scanCallback2);
        // Both handlers are bound to the calling thread's looper, so startScan has to be called on
        // a thread that has one.
        if (handler == null)
            handler = new Handler();
        if (connectHandler2 == null)
            connectHandler2 = new Handler();
        BleState.activeFlag = true;
    }

    @Override
    public final void addName(String s)
    {
        // The four short UUID constants become service-UUID filters, and any other string becomes
        // a device-address filter. Filters only take effect at the next startScan.
        if (s == ConnectionManager.uuidShort611 || s == ConnectionManager.uuidShort711 || s == ConnectionManager.uuidShort811 || s == ConnectionManager.uuidShort911)
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ConnectionManager.uuidFromShort(s))).build());
        else
            scanFilters.add(new ScanFilter.Builder().setDeviceAddress(s).build());
    }

    @Override
    public final void setScanFlag(boolean flag)
    {
        BleState.scanFlag = flag;
    }

    @Override
    public final void clearNames()
    {
        scanFilters.clear();
        scanFilters = new ArrayList();
    }

    @Override
    public final void addPending(String s)
    {
    }

    @Override
    public final void setRunning(boolean flag)
    {
        // reporting decides whether ScanCallbackImpl passes each result on to
        // listener2.addOrUpdate.
        reporting = flag;
    }

    @Override
    public final void stopScan()
    {
        // Clearing handler makes any readDataRunnable that is already queued do nothing, because
        // ScanDataRunnable checks owner.handler. connectHandler2 is kept.
        if (adapter2 != null)
        {
            BleState.activeFlag = false;
            stopping = true;

            if (handler != null)
            {
                handler.removeCallbacks(readDataRunnable);
                handler = null;
            }
            reporting = false;
            if (leScanner != null)
                leScanner.stopScan(scanCallback2);
        }
    }

    @Override
    public final void disconnect()
    {
        // Acts only on a connected link that has a GATT object; otherwise it returns without
        // touching any state.
        if (BleState.connectionState != BluetoothProfile.STATE_CONNECTED || BleState.gatt == null)
        {
            return;
        }

        // Once both handlers are null, queued ScanDataRunnable and ConnectRunnable posts return at
        // once, since each tests its handler field first.
        if (handler != null)
        {
            handler.removeCallbacks(readDataRunnable);
            handler = null;
        }
        if (connectHandler2 != null)
        {
            connectHandler2.removeCallbacks(connectRunnable);
            connectHandler2 = null;
        }

        leScanner.stopScan(scanCallback2);
        BleState.gatt.disconnect();

        if (BleState.gatt != null)
        {
            BleState.gatt.close();
            BleState.gatt = null;
        }

        // Resetting the shared state lets a later scan select and connect again, and selectedIndex
        // goes back to slot 0.
        BleState.device = null;
        BleState.readyFlag = false;
        BleState.selectedIndex = 0;
        BleState.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        BleState.targetFound = false;
        BleState.activeFlag = false;
    }

    /**
     * Reads the manufacturer data of lastScanResult and writes it into the slot that storeDevice
     * left in BleState.channelIndex. The low byte of each manufacturer ID selects the format. Any
     * exception, such as a missing scan record, is caught and ends the call.
     */
    public final void readManufacturerData()
    {
        try
        {
            SparseArray sparsearray = lastScanResult.getScanRecord().getManufacturerSpecificData();

            for (int i = 0; i < sparsearray.size(); i++)
            {
                int key = sparsearray.keyAt(i);
                switch (key & 0xff)
                {
                // Code 129 carries binary data. Exactly 8 bytes are copied, so shorter data makes
                // arraycopy throw and the catch ends the call.
                case 129:
                    // shift the 8 data bytes behind an 'F','J' prefix
                    byte[] rawData = new byte[10];
                    System.arraycopy(sparsearray.get(key), 0, rawData, 2, 8);
                    rawData[0] = 'F';
                    rawData[1] = 'J';
                    BleState.parseFrame(BleState.channelIndex, rawData);
                    break;

                // Code 135 carries text. manufacturerData keeps the whole string, which
                // ScanCallbackImpl writes to its log. Only the first CRLF-ended line is appended
                // to the slot, and the method returns without reading further IDs.
                case 135:
                    byte[] textData = (byte[])sparsearray.get(key);
                    String[] lines = (manufacturerData = new String(textData)).split("\r\n");
                    bleState.appendReceived(BleState.channelIndex, lines[0] + "\r\n");
                    return;
                }
            }
        }
        catch (Exception exception)
        {
            return;
        }
    }

    private BluetoothAdapter adapter2 = null;
    BluetoothLeScanner leScanner = null;
    private boolean stopping = false;
    ReadingBuffer listener2 = null;
    private int maxDevices2 = 32;
    private String devices[] = new String[maxDevices2];
    boolean reporting = false;
    Handler handler = null;
    Handler connectHandler2 = null;
    /**
     * Holds one device per BleState slot, indexed by channelIndex after storeDevice.
     * ScanCallbackImpl takes device2 from here before posting connectRunnable.
     */
    BluetoothDevice deviceList[] = new BluetoothDevice[BleState.bufferSize];
    ScanSettings scanSettings;
    String manufacturerData = "";
    ScanCallback scanCallback2;
    /**
     * Its gattCallback is handed to connectGatt by ConnectRunnable, and its appendReceived stores
     * text per slot.
     */
    public static BleState bleState = new BleState();
    static Context appContext;
    /**
     * ScanCallbackImpl posts these on handler and connectHandler2, and stopScan and disconnect
     * remove them.
     */
    final Runnable readDataRunnable = new ScanDataRunnable(this);
    final Runnable connectRunnable = new ConnectRunnable(this);
    BluetoothDevice device2;
    List scanFilters;
    /**
     * ScanCallbackImpl sets this before posting readDataRunnable, and readManufacturerData reads
     * it.
     */
    ScanResult lastScanResult;
}
