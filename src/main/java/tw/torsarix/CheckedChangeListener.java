/*
 * Reacts to the scale-server checkbox by showing or hiding the scale-server settings. It then
 * saves the IP, port and checked state as the only row of the scale-server table, replacing any
 * earlier row.
 */
package tw.torsarix;

import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

final class CheckedChangeListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{
    CheckedChangeListener(select_view selectview) { activity = selectview; }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if (flag)
            activity.scaleServerLayout.setVisibility(View.VISIBLE);
        else
            activity.scaleServerLayout.setVisibility(View.GONE);
        // The cursor only tests whether a row exists and is closed right away; recreating the
        // table is what drops the old row.
        Cursor saved = activity.database.queryAll(MyDataBase.tcpSeriverTable);
        if (saved.getCount() > 0)
            activity.database.recreateTable(MyDataBase.tcpSeriverTable);
        saved.close();

        activity.database.insert(MyDataBase.tcpSeriverTable, new String[] {
            activity.scaleIpEditText.getText().toString(), activity.scalePortEditText.getText().toString(), String.valueOf(activity.scaleServerCheckBox.isChecked())
        });
    }

    final select_view activity;
}
