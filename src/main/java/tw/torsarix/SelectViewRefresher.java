/*
 * Polls the Wi-Fi helper for select_view and reposts itself on the activity's handler while
 * waitingForAck is set. Each pass passes the read buffer to onDataReceived, shows an error toast
 * when mode differs from the default, and reloads the table into the list. After more than five
 * seconds without a new lastResponseTime it reports a timeout, stops waiting, and empties the
 * product tables.
 */
package tw.torsarix;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

final class SelectViewRefresher
    implements Runnable
{
    SelectViewRefresher(select_view selectview) { activity = selectview; }

    @Override
    public final void run()
    {
        // Nothing happens once the activity's handler is null.
        if (activity.handler != null)
        {
            activity.onDataReceived(activity.wifiHelper.readBuffer(true));

            // mode is also the index into the ErrorMessage array. Resetting it after the toast
            // means each error is shown only once.
            if (activity.mode != activity.defaultMode)
            {
                String as[] = activity.getResources().getStringArray(R.array.ErrorMessage);

                activity.toast = Toast.makeText(activity.getApplicationContext(), as[activity.mode], Toast.LENGTH_LONG);
                activity.toast.setGravity(Gravity.CENTER, 0, 0);
                activity.toast.show();

                activity.progressBar.setVisibility(View.GONE);
                activity.mode = activity.defaultMode;
            }

            // On the product screen the list shows groups from the class table rather than product
            // rows.
            activity.cursor = "product".equals(activity.tableName) ? activity.database.queryAll(MyDataBase.productClassTable) : activity.database.queryAll(activity.tableName);

            activity.populateList(activity.cursor);

            // post runs the next pass as soon as the message queue allows, with no delay between
            // passes.
            if (activity.waitingForAck)
                activity.handler.post(activity.refreshTask);

            // no answer for five seconds: report the timeout and reset
            if (System.currentTimeMillis() - activity.lastResponseTime > 5000L)
            {
                String as1[] = activity.getResources().getStringArray(R.array.ErrorMessage);

                // The timeout always shows entry 3 of ErrorMessage.
                activity.toast = Toast.makeText(activity.getApplicationContext(), as1[3], Toast.LENGTH_LONG);
                activity.toast.setGravity(Gravity.CENTER, 0, 0);
                activity.toast.show();

                activity.progressBar.setVisibility(View.GONE);
                // With the time reset and waitingForAck cleared, this pass is the last one that
                // gets reposted.
                activity.lastResponseTime = System.currentTimeMillis();

                activity.waitingForAck = false;

                if (MyDataBase.productTable.equals(activity.tableName))
                {
                    // Recreating both tables drops any product rows received before the timeout.
                    activity.database.recreateTable(activity.tableName);
                    activity.database.recreateTable(MyDataBase.productClassTable);
                }
            }
        }
    }

    final select_view activity;
}
