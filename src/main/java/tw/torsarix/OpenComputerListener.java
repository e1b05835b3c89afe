/*
 * Opens a new select_view for the computer table by passing "computer" in the TABLE_NAME extra; on
 * that screen the action button saves the server address.
 */
package tw.torsarix;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenComputerListener
    implements android.content.DialogInterface.OnClickListener
{
    OpenComputerListener(select_view selectview) { activity = selectview; }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.intent = new Intent();
        activity.intent.setClass(activity, select_view.class);
        activity.intent.putExtra("TABLE_NAME", "computer");
        activity.startActivity(activity.intent);
    }

    final select_view activity;
}
