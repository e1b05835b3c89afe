/*
 * Closes the select_view screen when the dialog button is pressed.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class FinishOnClick
    implements android.content.DialogInterface.OnClickListener
{
    FinishOnClick(select_view selectview) { activity = selectview; }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finish();
    }

    final select_view activity;
}
