/*
 * Parses legacy LE scan callbacks for BleScanner. In scan mode it walks the raw advertising
 * record, matches the device against pending addresses or wanted service IDs, turns manufacturer
 * data into frames or text for the device's slot, and reports matched devices to the listener.
 * Outside scan mode it waits for the target address, then posts connectTask and stops the scan.
 * Slots come from BleScanner.recordDevice through BleState.channelIndex, and all findings go to
 * static BleState fields that the other scanner classes also read.
 */
package tw.torsarix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

final class LeScanCallbackImpl
    implements BluetoothAdapter.LeScanCallback
{
    LeScanCallbackImpl(BleScanner lescanner) { owner = lescanner; }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothdevice, int rssi, byte[] scanRecord)
    {
        if (bluetoothdevice != null)
        {
            // These fields are overwritten on every callback, so they always describe the latest
            // advertisement.
            BleState.currentDevice = bluetoothdevice;
            BleState.rssi = rssi;
            BleState.matched = false;

            if (BleState.scanFlag)
            {
                if (scanRecord != null)
                {
                    // pendingAddresses is read up to its first null entry, and a matching address
                    // marks the device as wanted.
                    if (owner.pendingAddresses != null)
                    {
                        for (int l = 0; owner.pendingAddresses[l] != null; l++)
                        {
                            if (BleState.currentDevice.getAddress().equals(owner.pendingAddresses[l]))
                            {
                                BleState.matched = true;
                                break;
                            }
                        }
                    }

                    String serviceId = "";
                    int pos = 0;

                    // advertising data is a list of [length][type][payload] structures
                    while (pos < scanRecord.length - 2)
                    {
                        int length = scanRecord[pos++];

                        // A zero length marks the padding after the last structure. A length byte
                        // of 128 or more reads as negative and also stops parsing.
                        if (length == 0 || length < 0)
                            break;
                        switch (scanRecord[pos++] & 0xff)
                        {
                        case 2:
                        case 3:
                            // 16-bit service UUIDs, little endian
                            while (length > 1 && pos + 1 < scanRecord.length)
                            {
                                // Each step takes one UUID, low byte first. Masking after the
                                // shift keeps a negative high byte from making the sum negative;
                                // for example, low 0x34 and high 0x12 give 0x1234.
                                int low = scanRecord[pos++] & 0xff;
                                int high = scanRecord[pos++];
                                serviceId = String.format("", Integer.valueOf(low + (high << 8 & 0xffff)));
                                length -= 2;
                                // Service IDs are compared with names only when there is no
                                // pending-address list; otherwise the address check above decides
                                // the match.
                                if (owner.pendingAddresses == null)
                                {
                                    for (int n = 0; n < owner.maxNames; n++)
                                    {
                                        if (serviceId.equals(owner.names[n]))
                                        {
                                            BleState.matched = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;

                        case 6:
                        case 7:
                            // 128-bit service UUIDs: skipped
                            length--;
                            pos += length;
                            continue;

                        case 255:
                        {
                            // The first two payload bytes must exist before the format byte and
                            // the byte after it are read.
                            if (pos + 2 >= scanRecord.length)
                                break;
                            int dataType = scanRecord[pos] & 0xff;
                            // Format 130 with a second byte of 7 carries a flag byte. Either way
                            // the result is marked, but the device is stored in its slot only when
                            // bits 0x10 and 0x02 are both clear. pos then moves on by 9 bytes
                            // instead of by the structure length.
                            if (dataType == 130 && (scanRecord[pos + 1] & 0xff) == 7)
                            {
                                int flags = scanRecord[pos + 2] & 0xff;
                                if ((flags & 0x10) > 0 || (flags & 2) > 0)
                                {
                                    BleScanner.markResult(owner);
                                }
                                else
                                if ((flags & 0x10) == 0 && (flags & 2) == 0)
                                {
                                    BleScanner.markResult(owner);
                                    BleScanner.recordDevice(bluetoothdevice);
                                    owner.devices[BleState.channelIndex] = bluetoothdevice;
                                }
                                pos += 9;
                                continue;
                            }
                            // Format 135 text is taken only from a wanted device, while format 129
                            // is taken from any device.
                            if ((dataType == 135 && BleState.matched) || dataType == 129)
                            {
                                byte[] data = new byte[27];
                                int dataLength = scanRecord[pos + 1] & 0xff;
                                BleScanner.recordDevice(bluetoothdevice);

                                owner.devices[BleState.channelIndex] = bluetoothdevice;

                                int start = pos + 2;
                                // Copying stops at dataLength bytes past the two header bytes, at
                                // the record's last index, or after 27 bytes, whichever comes
                                // first, with end inclusive. Example: pos 10 and dataLength 8 in a
                                // long record give start 12 and end 20, which is nine bytes.
                                int end = Math.min(dataLength + pos + 2, Math.min(scanRecord.length - 1, start + data.length - 1));
                                for (int k = start; k <= end; k++)
                                    data[k - start] = scanRecord[k];

                                if (dataType == 129)
                                {
                                    // shift the 8 data bytes behind an 'F','J' prefix
                                    System.arraycopy(data, 0, data, 2, 8);
                                    data[0] = 'F';
                                    data[1] = 'J';
                                    BleState.parseFrame(BleState.channelIndex, data);

                                    BleScanner.markResult(owner);
                                }

                                // lastRecord keeps the payload as text for restartTask, which
                                // ScanRestarter runs through restartHandler.
                                owner.lastRecord = new String(data);

                                if (owner.restartHandler != null)
                                    owner.restartHandler.post(owner.restartTask);
                            }
                            length--;
                            pos += length;
                            break;
                        }

                        default:
                            length--;
                            pos += length;
                            break;
                        }
                    }

                    // A device is reported only when it matched and hasResult is set, and it
                    // reaches the listener only while running is true.
                    if (BleState.matched && owner.hasResult)
                    {
                        if (owner.running)
                            owner.listener.addOrUpdate(BleState.currentDevice.getName(), BleState.currentDevice.getAddress(), serviceId);
                        BleScanner.recordDevice(bluetoothdevice);
                        owner.devices[BleState.channelIndex] = bluetoothdevice;
                    }
                }
            }
            else if (bluetoothdevice.getAddress().equalsIgnoreCase(BleState.targetAddress))
            {
                // Outside scan mode, only the target address is acted on.
                BleState.targetFound = false;

                Log.d("Device", "Finder device:" + bluetoothdevice.getName() + ", Addr " + BleState.targetAddress + ",RSSI :" + rssi);
                BleScanner.recordDevice(bluetoothdevice);
                // The device to connect is read from the slot that recordDevice just chose.
                owner.device = owner.devices[BleState.channelIndex];
                // The connection starts 50 ms later on connectHandler, while the scan stops at
                // once. Setting scanFlag back to true sends later callbacks down the scan path.
                owner.connectHandler.postDelayed(owner.connectTask, 50L);
                owner.adapter.stopLeScan(owner.mLeScanCallback);
                BleState.scanFlag = true;
            }
        }
    }

    final BleScanner owner;
}
