/*
 * Timer step for the inventory screen. While the handler exists, it shows the current time and
 * reposts refreshTask one second later. When uploadCloud is set, it uploads unsent rows over
 * separate ticks. With nothing in flight, it connects to the first computer row, sends the first
 * pending row's data and sets sender.sent. On later ticks it reads the reply; once parseStatus
 * yields a non-idle state, it shows that state's message, marks the row sent on state 0, and
 * resets the link.
 */
package tw.torsarix;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class InventoryUpdateTask
  implements Runnable {

	private final inventory_view inventoryView;

	InventoryUpdateTask(inventory_view inventoryView) {
		super();
		this.inventoryView = inventoryView;
	}

	@Override
	public final void run() {
		if (inventoryView.handler != null) {
			SimpleDateFormat format = new SimpleDateFormat(inventoryView.getResources()
					.getString(R.string.mDateForm));
			String now = format.format(new Date());
			inventoryView.dateView2.setText((new StringBuilder()).append(":").append(now).toString());
			inventoryView.handler.postDelayed(inventoryView.refreshTask, 1000L);
		}
		if (inventoryView.uploadCloud) {
			DeviceLink sender = inventoryView.sender;
			Cursor pending = inventoryView.database.findBySendStatus(sender.falseLabel);
			int count = pending.getCount();
			// Only one row is in flight at a time: sent stays true until parseStatus yields a
			// non-idle state.
			if (count > 0 && !sender.sent)
				if (sender != null) {
					Cursor computer = inventoryView.database.queryAll("computer");

					if (computer.moveToFirst()) {
						// Column 1 holds the IP address and column 2 the port text; with no
						// computer row, send uses whatever stream the link already has.
						String ip = computer.getString(1).toString();
						String portText = computer.getString(2).toString();
						sender.connect(ip, Integer.parseInt(portText));
					}
					computer.close();
					pending.moveToFirst();
					String sendData = pending.getString(pending
							.getColumnIndex(MyDataBase.sendDataColumn));
					int idIndex = pending.getColumnIndex(MyDataBase.idColumn);
					inventoryView.selectedIndex = Integer.valueOf(pending.getString(idIndex)).intValue();
					pending.close();

					String charset = inventoryView.getSharedPreferences("", Context.MODE_APPEND).getString("", "");
					try {
						boolean sentOk = sender.send(sendData.getBytes(charset), false);
						// lastReceiveTime starts the 5000 ms window that parseStatus checks; a
						// failed send sets state 2 at once, so the next tick reports it.
						if (sentOk)
							sender.lastReceiveTime = System.currentTimeMillis();
						else
							sender.state = 2;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sender.sent = true;
					return;
				}
			pending.close();
			if (sender.sent) {
				byte reply[] = sender.readBuffer(false);
				sender.parseStatus(reply);

				if (sender.state != sender.idleState) {
					String messages[] = inventoryView.getResources().getStringArray(R.array.ErrorMessage);
					Toast toast = Toast.makeText(inventoryView.getApplicationContext(),
							messages[sender.state], Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					if (sender.state == 0) {
						inventoryView.database.updateColumns(
								MyDataBase.inventoryTable,
								inventoryView.selectedIndex,
								((new String[] {
										null, null, null, null,
										sender.trueLabel, null
								})
								));
						inventoryView.tableLayout.removeAllViews();
						inventoryView.buildTable();
					}
					sender.state = sender.idleState;
					sender.disconnect();
					sender.sent = false;
				}
			}
		}
	}
}
