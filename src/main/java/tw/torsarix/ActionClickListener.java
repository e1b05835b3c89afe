/*
 * Handles the action button on the select_view screen, and the table the screen shows picks what
 * it does. For the scale tables it opens the ScanBle screen with the scale interface choice and
 * port. For the computer table it replaces the stored server and scale-server settings with the
 * text field values and shows them in a toast. For the product and vendor tables it sends over the
 * Wi-Fi helper and posts the activity's refreshTask, which polls for the reply using the flags and
 * timestamp set here.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class ActionClickListener
    implements android.view.View.OnClickListener
{
    ActionClickListener(select_view selectview) { activity = selectview; }

    @Override
    public final void onClick(View view)
    {
        // The table checks are separate ifs, not else-ifs, so a name equal to more than one table
        // constant would run each matching branch.
        if (MyDataBase.scaleTable.equals(activity.tableName) || MyDataBase.tcpScaleTable.equals(activity.tableName))
        {
            activity.intent = new Intent();
            activity.intent.setClass(activity, ScanBle.class);
            activity.intent.putExtra("INTERFACE", activity.useTcpScale);
            activity.intent.putExtra("PORT", select_view.scaleIp);

            activity.startActivity(activity.intent);
        }

        if (MyDataBase.computerTable.equals(activity.tableName))
        {
            // The computer table keeps a single row: if a row exists, record 1 is deleted before
            // the new IP and port are inserted.
            if (activity.database.queryAll(activity.tableName).getCount() > 0)
                activity.database.deleteRecord(activity.tableName, 1L);
            activity.database.insert(activity.tableName, new String[] {
                activity.serverIpEditText.getText().toString(), activity.serverPortEditText.getText().toString()
            });

            // Recreating the scale-server table empties it, so it also keeps one row: IP, port and
            // the checkbox state as "true" or "false".
            if (activity.database.queryAll(MyDataBase.tcpSeriverTable).getCount() > 0)
                activity.database.recreateTable(MyDataBase.tcpSeriverTable);
            activity.database.insert(MyDataBase.tcpSeriverTable, new String[] {
                activity.scaleIpEditText.getText().toString(), activity.scalePortEditText.getText().toString(), String.valueOf(activity.scaleServerCheckBox.isChecked())
            });

            String s = "Seriver IP > " + activity.serverIpEditText.getText().toString() + ":" + activity.serverPortEditText.getText().toString() + " < !!!";
            Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_LONG).show();
        }
        if (MyDataBase.productTable.equals(activity.tableName))
        {
            activity.progressBar.setVisibility(View.VISIBLE);
            // Both product tables are emptied before the request, so the rows received afterwards
            // replace the old ones rather than adding to them.
            activity.database.recreateTable(activity.tableName);
            activity.database.recreateTable(MyDataBase.productClassTable);
            activity.wifiHelper.send(new byte[0], true);
            // While waitingForAck is set, refreshTask reposts itself. lastResponseTime starts the
            // five-second timeout that SelectViewRefresher checks.
            activity.waitingForAck = true;
            activity.syncStarted = false;
            activity.handler.post(activity.refreshTask);
            activity.lastResponseTime = System.currentTimeMillis();
        }

        if (MyDataBase.vendorTable.equals(activity.tableName))
        {
            // Vendor rows are not cleared first, and syncStarted is left unchanged.
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.wifiHelper.send(new byte[0], true);
            activity.waitingForAck = true;
            activity.handler.post(activity.refreshTask);
            activity.lastResponseTime = System.currentTimeMillis();
        }
    }

    final select_view activity;
}
