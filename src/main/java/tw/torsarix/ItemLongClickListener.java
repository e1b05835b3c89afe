/*
 * On a long press in select_view, builds a confirmation dialog from the messengbox layout. Vendor
 * rows are parsed as "name(code)", and the dialog offers to edit the code through
 * VendorReviseClickListener. Product rows get no dialog. Rows of other tables show a name or
 * server IP and offer deletion through DeleteClickListener. The dialog's views are stored on the
 * activity so those listeners can read them later.
 */
package tw.torsarix;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

final class ItemLongClickListener
    implements android.widget.AdapterView.OnItemLongClickListener
{
    ItemLongClickListener(select_view selectview) { activity = selectview; }

    @Override
    public final boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        // selectedRecord is set before any check, so it changes even when no dialog opens.
        // DeleteClickListener subtracts the one again.
        activity.selectedRecord = l + 1L;

        // In a group's item list the long press is left unconsumed and no dialog is built.
        if (activity.showingCheckedList)
            return false;

        View view1 = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.messengbox, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setTitle(R.string.CheckMessageTitle);
        builder.setMessage(R.string.CheckMessage);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(R.string.CheckMessageNo, null);
        // Back and outside touches cannot dismiss the dialog; only its buttons close it.
        builder.setCancelable(false);
        builder.setView(view1);

        activity.headerTextView = (TextView)view1.findViewById(R.id.messengData);

        activity.nameEditText = (EditText)view1.findViewById(R.id.messengData2);
        activity.summaryTextView = (TextView)view1.findViewById(R.id.messengName_1);
        activity.detailTextView = (TextView)view1.findViewById(R.id.messengName_2);
        // The edit field and second label start hidden and are shown only for vendor rows.
        activity.nameEditText.setVisibility(View.GONE);
        activity.detailTextView.setVisibility(View.GONE);

        ListView listView = (ListView)adapterview;
        String s = "";
        String s1 = "";

        if ("vendor".equals(activity.tableName))
        {
            // vendor rows read "name(code)"
            s1 = listView.getItemAtPosition(i).toString();
            // Example: "Shop(A01)" gives name "Shop" and code "A01". Text without "(" is taken
            // whole as the name, with an empty code.
            if (s1.indexOf("(") == -1)
            {
                s = s1;
                s1 = "";
            } else
            {
                s = s1.substring(0, s1.indexOf("("));
                s1 = s1.substring(s1.indexOf("(") + 1, s1.indexOf(")"));
            }
            activity.summaryTextView.setText(R.string.messageName1);
            activity.nameEditText.setVisibility(View.VISIBLE);
            activity.detailTextView.setVisibility(View.VISIBLE);
            // The edit field is filled with the current code, not the name.
            activity.nameEditText.setText(s1);
            builder.setNeutralButton(R.string.CheckMessageRevise, new VendorReviseClickListener(this));
        }
        else if ("product".equals(activity.tableName))
        {
            // Product rows consume the press without showing a dialog.
            return true;
        }
        else {
            Cursor cursor = (Cursor)listView.getItemAtPosition(i);
            activity.summaryTextView.setText(R.string.messageName4);
            // Other tables supply Cursor rows, and useTcpScale chooses whether the server IP
            // column or the name column is shown.
            s = cursor.getString(cursor.getColumnIndex(activity.useTcpScale ? MyDataBase.seriverIpColumn : MyDataBase.nameColumn));
            builder.setPositiveButton(R.string.CheckMessageYes, new DeleteClickListener(this));
        }

        activity.headerTextView.setText(s);
        builder.show();
        return true;
    }

    final select_view activity;
}
