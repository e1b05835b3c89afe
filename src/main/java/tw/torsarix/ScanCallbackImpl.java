/*
 * Receives results from BleScanner2's LE scan. In scan mode each result is stored in a BleState
 * slot, passed to readDataRunnable for manufacturer data parsing and, while reporting, handed to
 * the listener. Outside scan mode it watches for the target address, records whether the target
 * advertises ConnectionManager.uuidShort611, and posts connectRunnable 50 ms later. Batch results
 * and failures are only logged.
 */
package tw.torsarix;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

final class ScanCallbackImpl extends ScanCallback
{
    ScanCallbackImpl(BleScanner2 blescanner2)
    {
        owner = blescanner2;
    }

    @Override
    public final void onBatchScanResults(List list)
    {
        Log.d("Device", "Batch scan results: ");
        for (Iterator iterator = list.iterator(); iterator.hasNext(); Log.d("Device", "Batch scan result: " + ((ScanResult)iterator.next()).toString()));
    }

    @Override
    public final void onScanFailed(int errorCode)
    {
        Log.d("Device", "Scan failed");
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanresult)
    {
        // short form of the last advertised service UUID
        String serviceId = null;
        try
        {
            // Characters 4 to 7 of the UUID string are the short form of a UUID on the Bluetooth
            // base; for example, "0000abcd-0000-1000-8000-00805f9b34fb" gives "abcd". Only the
            // last UUID is kept. A record without UUIDs throws here, which is caught and leaves
            // serviceId null.
            for (Iterator iterator = scanresult.getScanRecord().getServiceUuids().iterator(); iterator.hasNext();)
            {
                ParcelUuid parceluuid = (ParcelUuid)iterator.next();
                serviceId = parceluuid.getUuid().toString().substring(4, 8);
            }

        } catch (Exception exception) { }
        BleState.rssi = scanresult.getRssi();
        if (BleState.scanFlag)
        {
            // lastScanResult has to be set before readDataRunnable is posted, because
            // readManufacturerData reads it.
            owner.lastScanResult = scanresult;
            Log.d("Device", "MAC:" + scanresult.getDevice().toString() + "" + owner.manufacturerData);
            BleScanner2.storeDevice(scanresult);
            owner.deviceList[BleState.channelIndex] = scanresult.getDevice();

            // handler is null before startScan and after stopScan, and then no manufacturer data
            // is parsed.
            if (owner.handler != null)
                owner.handler.post(owner.readDataRunnable);
            if (owner.reporting)
                owner.listener2.addOrUpdate(scanresult.getDevice().getName(), scanresult.getDevice().getAddress(), serviceId);
        } else if (scanresult.getDevice().getAddress().equalsIgnoreCase(BleState.targetAddress))
        {
            // BleState.targetConnectable is true only when the target's last service UUID equals
            // ConnectionManager.uuidShort611.
            BleState.targetFound = false;
            if (Objects.equals(serviceId, ConnectionManager.uuidShort611))
            {
                BleState.targetConnectable = true;
            } else
            {
                BleState.targetConnectable = false;
            }
            Log.d("Device", "Finder device:" + scanresult.getDevice().getName() + ", Addr " + BleState.targetAddress + ",RSSI :" + scanresult.getRssi());
            BleScanner2.storeDevice(scanresult);
            owner.device2 = owner.deviceList[BleState.channelIndex];
            // connectHandler2 is created by startScan; ConnectRunnable itself stops the scan
            // before connecting.
            owner.connectHandler2.postDelayed(owner.connectRunnable, 50L);
            BleState.scanFlag = true;
        }
    }

    final BleScanner2 owner;
}
